/*
 * Stand-in for IK Analyzer 3.x's Dictionary (org.wltea.analyzer is not served by a Maven
 * registry): holds the extra stop words that IKAnalyzer drops.
 */
package org.wltea.analyzer.dic;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Dictionary {
	private static final Set<String> stopWords = new HashSet<String>();

	public static synchronized void loadExtendStopWords(List<String> words) {
		stopWords.addAll(words);
	}

	public static synchronized Set<String> getStopWords() {
		return new HashSet<String>(stopWords);
	}
}
