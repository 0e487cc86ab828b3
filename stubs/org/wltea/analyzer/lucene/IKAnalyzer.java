/*
 * Stand-in for IK Analyzer 3.x (org.wltea.analyzer is not served by a Maven registry): segments
 * Chinese with lucene-smartcn's SmartChineseAnalyzer and drops the stop words loaded into
 * Dictionary.
 */
package org.wltea.analyzer.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.dic.Dictionary;

public final class IKAnalyzer extends Analyzer {
	private final Analyzer segmenter = new SmartChineseAnalyzer(Version.LUCENE_30);

	/** SmartChineseAnalyzer has one way of segmenting, so isMaxWordLength changes nothing. */
	public IKAnalyzer(boolean isMaxWordLength) {
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		return new StopFilter(true, segmenter.tokenStream(fieldName, reader), Dictionary.getStopWords());
	}
}
