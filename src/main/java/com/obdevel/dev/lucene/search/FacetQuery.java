/*
 * Counts, for each given value of one field, how many documents match both that term and the base
 * query. The base query is wrapped as a filter, so it limits the matches without adding scoring.
 * One search runs per value, each with its own counting collector. The result maps each value to
 * its count, so an empty values array gives an empty map, and a repeated value overwrites its own
 * key.
 */
package com.obdevel.dev.lucene.search;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;

/**
 * 执行Facet查询，并返回Facet结果
 * 
 */
public class FacetQuery {

	/** 查询时使用的查询对象 */
	private Query baseQuery;
	
	/** 查询时使用的查询器 */
	private Searcher searcher;
	
	public FacetQuery(Searcher searcher, Query baseQuery) {
		this.searcher = searcher;
		this.baseQuery = baseQuery;
	}
	
	/**
	 * 根据指定的Facet索引字段及其相关分项词，执行查询，返回每个Facet类别匹配的结果数量
	 * @param field Facet索引字段名称
	 * @param values Facet类别名称
	 * @return 相应的结果数量
	 * @throws IOException
	 */
	public Map<String, Integer> facetQuery(String field, String[] values) throws IOException {
		Map<String, Integer> facetCounts = new HashMap<String, Integer>();
		
        // Built once and reused for every value's search.
        QueryWrapperFilter filter = new QueryWrapperFilter(baseQuery);
        
        // 对每个Facet Node执行搜索
        CountCollector counter;
        TermQuery termQuery;
        for (String value : values) {
        	termQuery = new TermQuery(new Term(field, value));
            // A fresh collector per value keeps the counts from adding up across values.
            counter = new CountCollector();
            searcher.search(termQuery, filter, counter);
            facetCounts.put(value, counter.totalHits);
        }
		
        return facetCounts;
	}
	
	/**
	 * 载入Facet查询数量的收集器
	 *
	 */
	private class CountCollector extends Collector {
		public int totalHits = 0;

		@Override
		public void collect(int doc) throws IOException {
			// Each call is one document that passed both the term query and the filter.
			// Per-segment doc IDs and scores are not needed, so the reader and scorer hooks stay
			// empty.
			++totalHits;
		}

		@Override
		public boolean acceptsDocsOutOfOrder() {
			// Asks for documents in order; counting gives the same total either way.
			return false;
		}

		@Override
		public void setNextReader(IndexReader reader, int docBase) {
		}

		@Override
		public void setScorer(Scorer scorer) {
		}
	}
	
}
