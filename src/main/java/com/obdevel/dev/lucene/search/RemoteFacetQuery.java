/*
 * Counts, for each given term value of one field, how many documents match both that term and the
 * base query fixed at construction. facetQuery turns the base query into one filter, wrapped for
 * caching and remote use, and reuses it for every term search. A private collector only tallies
 * hits, and each tally is stored in a map keyed by the value. An empty values array yields an
 * empty map, and a repeated value overwrites its own entry with the same count.
 */
package com.obdevel.dev.lucene.search;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.RemoteCachingWrapperFilter;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;

public class RemoteFacetQuery {
  
  private Query baseQuery;
  
  private Searcher searcher;
  
  public RemoteFacetQuery(Searcher searcher, Query baseQuery) {
    this.searcher = searcher;
    this.baseQuery = baseQuery;
  }
  
  public Map<String, Integer> facetQuery(String field, String[] values) throws IOException {
    Map<String, Integer> facetCounts = new HashMap<String, Integer>();
    
    // The filter is built once per call so that all the term searches below share its cached
    // result for the base query.
    QueryWrapperFilter filter = new QueryWrapperFilter(baseQuery);
    CachingWrapperFilter cachingFilter = new CachingWrapperFilter(filter);
    RemoteCachingWrapperFilter remoteFilter = new RemoteCachingWrapperFilter(cachingFilter);
    
    for (String value : values) {
      CountCollector counter = new CountCollector();
      
      TermQuery termQuery = new TermQuery(new Term(field, value));
      searcher.search(termQuery, remoteFilter, counter);
      
      // The fresh collector per value keeps each count independent, e.g. 3 hits for one value and
      // 0 for the next.
      facetCounts.put(value, counter.totalHits);
    }
    
    return facetCounts;
  }
  
  /**
   * Ignores scores and segment boundaries, so the count is simply the number of collect calls
   * across all segments.
   */
  private class CountCollector extends Collector {
    public int totalHits = 0;
    
    @Override
    public boolean acceptsDocsOutOfOrder() {
      return false;
    }
    
    @Override
    public void setNextReader(IndexReader reader, int docBase) {
      
    }
    
    @Override
    public void setScorer(Scorer scorer) {
      
    }
    
    @Override
    public void collect(int id) throws IOException {
      totalHits++;
    }
  }
}
