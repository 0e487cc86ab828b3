/*
 * Stand-in for IK Analyzer 3.x's IKQueryParser (org.wltea.analyzer is not served by a Maven
 * registry): a BooleanQuery with one SHOULD clause for each segment of the text.
 */
package org.wltea.analyzer.lucene;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public final class IKQueryParser {

	private IKQueryParser() {
	}

	public static Query parse(String field, String text) throws IOException {
		BooleanQuery query = new BooleanQuery();
		TokenStream ts = new IKAnalyzer(true).tokenStream(field, new StringReader(text));
		TermAttribute termAtt = ts.getAttribute(TermAttribute.class);
		while (ts.incrementToken()) {
			query.add(new TermQuery(new Term(field, termAtt.term())), BooleanClause.Occur.SHOULD);
		}
		ts.close();
		return query;
	}
}
