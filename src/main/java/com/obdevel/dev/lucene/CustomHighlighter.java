/*
 * Marks query matches in plain text by wrapping them in HTML tags, either over the whole text or
 * as a short abstract. The query string is parsed with the same analyzer that splits the content,
 * and the parsed query drives the QueryScorer the Highlighter uses. The tag pair and a lazily
 * built formatter are shared state; setHtmlFormatter replaces the tags and drops the formatter so
 * the next call rebuilds it.
 */
package com.obdevel.dev.lucene;

import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.util.Version;

public class CustomHighlighter {
	/**
	 * Demo: sets a red font tag pair and prints the whole text with the query's matches marked.
	 */
	public static void main(String[] args) {
		String content = "2002年3月27日，红楼梦您在使用百科的过程中，难免遇到意想不到的问题需要投诉和解决。让您的投诉得到满意答复、问题被快速解决，是我们不断努力的目标。现在，百科投诉吧针对原有投诉环节的问题进行了全新改版，欢迎您来体验！ 《红楼梦》是我国古代四大名著之一，属章回体长篇小说，成书于1784年（清乾隆四十九年）。梦觉主人序本正式题为《红楼梦》，原名《石头记》、《情僧录》、《风月宝鉴》、《金陵十二钗》等。是我国古代最伟大的长篇小说，也是世界文学经典巨著之一。作者曹雪芹。现通行的续作是由高鹗续全的一百二十回《红楼梦》。书中以贾、史、王、薛四大家族为背景，红楼梦以贾宝玉、林黛玉爱情悲剧为主线，着重描写荣、宁两府由盛到衰的过程。全面地描写封建社会末世的人性世态及种种无法调和的矛盾。";
		String queryStr = "红楼梦 ";
		// 创建分词器
		Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
		CustomHighlighter lighter = new CustomHighlighter(analyzer);
		lighter.setHtmlFormatter("<font color=red>", "</font>");
		String htmlStr = lighter.highlightText(queryStr, content);

		System.out.println(htmlStr);
	}

	/**
	 * 分词器
	 */
	private Analyzer analyzer;

	/**
	 * 高亮标记
	 */
	private SimpleHTMLFormatter simpleHTMLFormatter;

	/**
	 * 高亮标记
	 */
	private String preTag = "<b>";
	private String postTag = "</b>";

	/**
	 * Upper bound on the fragments highlightAbstract joins, separated by an ellipsis.
	 */
	private int maxNumFragments = 6;

	public CustomHighlighter(Analyzer analyzer) {
		this.analyzer = analyzer;
	}

	/**
	 * 设置HTML高亮标记
	 */
	public void setHtmlFormatter(String preTag, String postTag) {
		this.preTag = preTag;
		this.postTag = postTag;
		// A formatter built earlier would still carry the old tags, so it is dropped here.
		this.simpleHTMLFormatter = null;
	}

	/**
	 * 高亮整段文本，无法高亮时返回原文
	 */
	public String highlightText(String queryStr, String content) {

		if (queryStr == null || "".equals(queryStr)) {
			return content;
		}

		QueryScorer queryScorer = getQueryScorer(queryStr);
		if (queryScorer == null) {
			return content;
		}

		String htmlStr = null;

		try {
			Highlighter highlighter = new Highlighter(getFormatter(),
					queryScorer);
			// A fragment size one longer than the content keeps the text in a single fragment, so
			// the whole content comes back marked; for a 300-char text the size is 301.
			highlighter.setTextFragmenter(new SimpleFragmenter(content.length()
					+ 1));
			TokenStream tokenStream = analyzer.tokenStream("token",
					new StringReader(content));
			htmlStr = highlighter.getBestFragment(tokenStream, content);
		} catch (Exception e) {
			htmlStr = content;
		}

		// getBestFragment gives null when no fragment scores, that is, when no query term occurs,
		// and the plain content is returned instead.
		if (htmlStr == null || "".equals(htmlStr)) {
			htmlStr = content;
		}

		return htmlStr;
	}

	/**
	 * 生成带高亮的摘要，片段长度为 abstractLength
	 */
	public String highlightAbstract(String queryStr, String content,
			int abstractLength) {

		String htmlStr = "";
		try {
			Highlighter highlighter = new Highlighter(getFormatter(),
					getQueryScorer(queryStr));
			highlighter.setTextFragmenter(new SimpleFragmenter(abstractLength));
			TokenStream tokenStream = analyzer.tokenStream("token",
					new StringReader(content));
			htmlStr = highlighter.getBestFragments(tokenStream, content,
					maxNumFragments, "...");
		} catch (Exception e) {
			htmlStr = content;
		}

		if (htmlStr == null || "".equals(htmlStr)) {
			// With no highlighted fragment the abstract is the start of the text, e.g. the first
			// 100 chars of a 500-char text.
			htmlStr = subStr(content, abstractLength);
		}

		// Any result whose length differs from the content, including one lengthened by tags, gets
		// a trailing ellipsis; a 100-char cut of a 500-char text becomes 103 chars.
		if (htmlStr.length() != content.length()) {
			htmlStr = htmlStr.concat("...");
		}

		return htmlStr;
	}

	/**
	 * 获得高亮处理
	 */
	private SimpleHTMLFormatter getFormatter() {
		// The formatter is built from the current tags, and again after setHtmlFormatter.
		if (simpleHTMLFormatter == null) {
			simpleHTMLFormatter = new SimpleHTMLFormatter(preTag, postTag);
		}
		return simpleHTMLFormatter;
	}

	private QueryScorer getQueryScorer(String queryStr) {

		Query query = null;

		try {
			QueryParser parser = new QueryParser(Version.LUCENE_30,
					"highlight", analyzer);
			// A parse failure is swallowed and leaves query null, which highlightText treats as
			// nothing to highlight.
			query = parser.parse(queryStr);
		} catch (Exception e) {

		}

		if (query == null) {
			return null;
		}

		return new QueryScorer(query);
	}

	/**
	 * 截取文本开头的指定长度作为摘要
	 */
	private static String subStr(String text, int length) {
		if (text == null) {
			return "";
		}

		// Clipping keeps substring in range: a 50-char text asked for 100 returns all 50, while a
		// negative length throws and yields an empty string.
		if (text.length() < length) {
			length = text.length();
		}

		String substr = "";

		try {
			substr = text.substring(0, length);
		} catch (Exception ex) {
			substr = "";
		}

		return substr;
	}
}
