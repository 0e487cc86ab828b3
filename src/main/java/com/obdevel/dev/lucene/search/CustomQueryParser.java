package com.obdevel.dev.lucene.search;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

/**
 * 封装QueryParser
 * <p>支持"AND"、"OR"查询，查询多字段时假定多字段之间为"OR"("__id__:1234 OR content:1234 OR title:1234")</p>
 *
 */
public class CustomQueryParser extends QueryParser {
	
	/**
	 * QueryParser 工具，会在多个字段上进行查询
	 * @param query 查询表达式
	 * @param fields 查询目标字段数组
	 * @param analyzer 查询分词语法
	 * @return 组装后的查询对象
	 * @throws ParseException
	 */
	public static Query parse(String query, String[] fields, Analyzer analyzer) throws ParseException {
	
		// Every field's sub-query is SHOULD, so a document matches if any field matches. An empty
		// fields array gives an empty BooleanQuery.
		BooleanQuery bQuery = new BooleanQuery();
		for (int i = 0; i < fields.length; i++) {
			// The per-field parsers are CustomQueryParser, so wildcard and fuzzy syntax throws
			// ParseException for the whole call.
			QueryParser parser = new CustomQueryParser(fields[i], analyzer);
			parser.setDefaultOperator(QueryParser.OR_OPERATOR);
			Query q = parser.parse(query);
			bQuery.add(q, BooleanClause.Occur.SHOULD);
		}
		
		return bQuery;
	}

	
	/**
	 * QueryParser 工具，会在多个字段上进行查询
	 * @param query 查询表达式
	 * @param fields 查询目标字段数组
	 * @param analyzer 查询分词语法
	 * @param operator 各字段内的默认操作符
	 * @return 组装后的查询对象
	 * @throws ParseException
	 */
	public static Query parse(String query, String[] fields, Analyzer analyzer, Operator operator) throws ParseException {
	
		// The operator applies inside each field's sub-query; the fields are still combined with
		// OR.
		BooleanQuery bQuery = new BooleanQuery();
		for (int i = 0; i < fields.length; i++) {
			QueryParser parser = new CustomQueryParser(fields[i], analyzer);
			parser.setDefaultOperator(operator);
			Query q = parser.parse(query);
			bQuery.add(q, BooleanClause.Occur.SHOULD);
		}
		
		return bQuery;
	}
	
	public CustomQueryParser(String field, Analyzer analyzer) {
		super(Version.LUCENE_30, field, analyzer);
		this.setDefaultOperator(QueryParser.OR_OPERATOR);
	}
	
	public CustomQueryParser(String field, Analyzer analyzer, Operator operator) {
		super(Version.LUCENE_30, field, analyzer);
		this.setDefaultOperator(operator);
	}
	
	/**
	 * Overrides super class, block enabling Wildcard queries
	 */
	@Override
	protected final Query getWildcardQuery(String field, String termStr) throws ParseException {
		throw new ParseException("Wildcard Query not allowed");
	}
	
	/**
	 * Overrides super class, block enabling Fuzzy queries
	 */
	@Override
	protected final Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
		throw new ParseException("Fuzzy Query not allowed");
	}
	
}
