/*
 * Checks CustomHighlighter, which wraps matching terms in the configured tags and builds a
 * shortened abstract. It also checks QueryRewriter, which splits a Chinese query into words and
 * drops repeats, contained words, single characters and empty strings.
 */
package com.obdevel.dev.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class TextAnalysisTest {
	private static final String TEXT = "Lucene is a search library. Many projects use it to search text, and Lucene highlights matches. Another sentence follows with more words.";

	@Test
	public void highlighter() {
		CustomHighlighter lighter = new CustomHighlighter(new StandardAnalyzer(Version.LUCENE_30));
		lighter.setHtmlFormatter("<em>", "</em>");
		assertEquals("I like <em>lucene</em> search", lighter.highlightText("lucene", "I like lucene search"));
		// A query with no match, or an empty one, must return the text unchanged.
		assertEquals(TEXT, lighter.highlightText("python", TEXT));
		assertEquals(TEXT, lighter.highlightText("", TEXT));
		// With 10 as the last argument, the abstract must hold the highlighted term, end with
		// "..." and be shorter than the text.
		String summary = lighter.highlightAbstract("library", TEXT, 10);
		assertTrue(summary, summary.contains("<em>library</em>") && summary.endsWith("...") && summary.length() < TEXT.length());
	}

	@Test
	public void queryRewriter() {
		assertEquals(Arrays.asList("平凡", "世界"), QueryRewriter.getAnalyzerResult("平凡的世界"));
		assertEquals("平凡 世界", QueryRewriter.rewrite("平凡的世界"));
		// 红楼 and 梦 are inside the earlier 红楼梦 and the second 作者 repeats, so only the first
		// occurrences of whole words remain, in order.
		assertEquals(Arrays.asList("红楼梦", "作者"), QueryRewriter.removeDuplicate(Arrays.asList("红楼梦", "红楼", "梦", "作者", "作者")));
		assertEquals(Arrays.asList("世界"), QueryRewriter.clearSingleWord(Arrays.asList("书", "世界", "")));
		// The expected result shows a lone single-character word kept by this call, unlike
		// clearSingleWord.
		assertEquals("书", QueryRewriter.rewrite(Arrays.asList("书"), true));
		assertEquals(Collections.emptyList(), QueryRewriter.getAnalyzerResult(""));
	}
}
