/*
 * Splits query text into words with a shared IK analyzer and rebuilds a space-separated search
 * string from them. The analyzer and an extra stop word are set up once in the static initializer,
 * so every static call shares that setup. getAnalyzerResult produces the word list, optionally
 * without duplicates or one-character words, and the rewrite overloads filter and join that list.
 */
package com.obdevel.dev.lucene;

import com.obdevel.dev.util.text.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.search.Query;
import org.wltea.analyzer.dic.Dictionary;
import org.wltea.analyzer.lucene.IKAnalyzer;
import org.wltea.analyzer.lucene.IKQueryParser;

public class QueryRewriter {
	public static void main(String[] args) {
		String query = "三国演义";
		query = "城下の人 石光真清の手記";
		query = "殷海光选集 友联";
		query = "平凡的世界";
		// Only the last of the assignments above reaches these calls.
		List<String> list = QueryRewriter.getAnalyzerResult(query, false);
		System.out.println(list);

		try {
			Query query1 = IKQueryParser.parse("a", query);
			System.out.println(query1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println(QueryRewriter.rewrite(query, false));
	}

	/**
	 * 创建分词器
	 */
	private static Analyzer analyzer;

	static {

		analyzer = new IKAnalyzer(true);

		List<String> stopWords = new LinkedList<String>();
		stopWords.add("的");
		// Registers the extra stop word through the static Dictionary call before any text is
		// analyzed here.
		Dictionary.loadExtendStopWords(stopWords);
	}

	private QueryRewriter() {

	}

	public static List<String> getAnalyzerResult(String text,
			boolean removeDuplicate) {

		List<String> list = new ArrayList<String>();

		if (text == null || "".equals(text)) {
			return list;
		}

		try {
			TokenStream ts = analyzer.tokenStream(text, new StringReader(text));
			TermAttribute termAtt = ts
					.getAttribute(TermAttribute.class);
			// Tokens are read until the stream ends; an exception stops reading, and the words
			// collected so far are still returned.
			while (ts.incrementToken()) {
				String word = termAtt.term();
				if (word != null) {
					list.add(word);
				}
			}
		} catch (Exception e) {

		}

		if (!removeDuplicate) {
			return list;
		} else {
			// 去除重复处理
			return removeDuplicate(list);
		}
	}

	public static List<String> getAnalyzerResult(String text,
			boolean removeDuplicate, boolean clearSingleWord) {

		// Duplicates are removed first, then one-character words, both on the analyzer output.
		List<String> list = getAnalyzerResult(text, removeDuplicate);

		if (!clearSingleWord) {
			return list;
		} else {
			return clearSingleWord(list);
		}
	}

	public static List<String> getAnalyzerResult(String text) {
		return getAnalyzerResult(text, false);
	}

	/**
	 * 重写搜索词
	 * 
	 * @param list 分词结果
	 * @param clearSingleWord 是否去除单字
	 * @return 以空格连接的搜索词
	 */
	public static String rewrite(List<String> list, boolean clearSingleWord) {
		if (list == null || list.size() == 0) {
			return "";
		}

		List<String> newList;

		// 不处理单字
		if (clearSingleWord) {
			newList = clearSingleWord(list);

			// If every word is one character long, the unfiltered list is kept so the query is not
			// emptied; for [a, b] the result is the words a and b joined by a space.
			if (newList.size() == 0) {
				newList = list;
			}

		} else {
			newList = list;
		}

		String result = StringUtils.join(" ", newList);

		return StringUtils.strVal(result);
	}

	public static String rewrite(String content) {
		// Both string overloads remove duplicates before joining.
		List<String> list = QueryRewriter.getAnalyzerResult(content, true);
		return rewrite(list, false);
	}

	public static String rewrite(String content, boolean clearSingleWord) {
		List<String> list = QueryRewriter.getAnalyzerResult(content, true);
		return rewrite(list, clearSingleWord);
	}

	public static String rewrite(List<String> list) {
		return rewrite(list, false);
	}

	public static List<String> removeDuplicate(List<String> elements) {
		List<String> list = new LinkedList<String>();

		if (elements == null || elements.size() == 0) {
			return list;
		}

		HashSet<String> set = new HashSet<String>();
		for (String e : elements) {
			// Besides exact repeats, a word is skipped when it occurs inside the printed form of
			// the kept list: after [abc], ab is dropped because it appears in the text of the
			// list, while abcd is kept. The LinkedList keeps first-seen order.
			if (set.contains(e) || list.toString().indexOf(e) != -1) {
				continue;
			} else {
				list.add(e);
				set.add(e);
			}
		}

		set.clear();
		set = null;

		return list;
	}

	public static List<String> clearSingleWord(List<String> list) {
		List<String> newList = new ArrayList<String>();

		int size = list.size();
		for (int i = 0; i < size; i++) {
			String word = list.get(i);
			if (word == null) {
				continue;
			}

			// Empty strings and one-character words are both dropped.
			if (word.length() <= 1) {
				continue;
			}

			newList.add(word);
		}

		return newList;
	}
}
