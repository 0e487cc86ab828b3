/*
 * A multi-field query parser fixed to Lucene 3.0 parsing rules that spreads each clause over all
 * the given fields. The default operator is OR unless one is passed in. Wildcard and fuzzy terms
 * are refused with a ParseException instead of being expanded.
 */
package com.obdevel.dev.lucene.search;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

/**
 * 支撑多字段“或”查询的QueryParser实现
 * 
 */
public class CustomMultiFieldQueryParser extends MultiFieldQueryParser {

	public CustomMultiFieldQueryParser(String[] fields, Analyzer analyzer) {
		super(Version.LUCENE_30, fields, analyzer);
		this.setDefaultOperator(QueryParser.OR_OPERATOR);
	}
	
	public CustomMultiFieldQueryParser(String[] fields, Analyzer analyzer, Operator operator) {
		super(Version.LUCENE_30, fields, analyzer);
		this.setDefaultOperator(operator);
	}
	
	/**
	 * Overrides super class, block enabling Wildcard queries
	 */
	@Override
	protected final Query getWildcardQuery(String field, String termStr) throws ParseException {
		// Because this hook throws, any term such as foo* or fo?o makes the whole parse fail.
		// Being final, subclasses cannot turn wildcards back on.
		throw new ParseException("Wildcard Query not allowed");
	}
	
	/**
	 * Overrides super class, block enabling Fuzzy queries
	 */
	@Override
	protected final Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
		// A fuzzy term such as roam~ makes the whole parse fail in the same way.
		throw new ParseException("Fuzzy Query not allowed");
	}
	
}
