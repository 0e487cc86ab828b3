/*
 * Builds a five-document in-memory index before each test and checks QueryUtils query builders,
 * the two facet counters and HitsPager paging against it.
 */
package com.obdevel.dev.lucene.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Before;
import org.junit.Test;

public class SearchTest {
	private IndexSearcher searcher;

	@Before
	public void index() throws Exception {
		// Months are yyyyMM strings and ids run 1 to 5; only title is analyzed.
		String[][] docs = { { "1", "201001", "book", "java lucene search" }, { "2", "201003", "book", "lucene in action" },
				{ "3", "201012", "music", "java music" }, { "4", "201102", "book", "search engine" },
				{ "5", "201105", "music", "lucene search" } };
		RAMDirectory dir = new RAMDirectory();
		IndexWriter writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_30), true, IndexWriter.MaxFieldLength.LIMITED);
		for (String[] d : docs) {
			Document doc = new Document();
			doc.add(new Field("id", d[0], Field.Store.YES, Field.Index.NOT_ANALYZED));
			doc.add(new Field("month", d[1], Field.Store.YES, Field.Index.NOT_ANALYZED));
			doc.add(new Field("cat", d[2], Field.Store.YES, Field.Index.NOT_ANALYZED));
			doc.add(new Field("title", d[3], Field.Store.YES, Field.Index.ANALYZED));
			writer.addDocument(doc);
		}
		writer.close();
		searcher = new IndexSearcher(dir, true);
	}

	private int hits(Query query) throws Exception {
		// totalHits counts every match, not just the ten returned.
		return searcher.search(query, 10).totalHits;
	}

	@Test
	public void queryUtils() throws Exception {
		// Both ends are included: 201003, 201012 and 201102 match, 3 hits.
		assertEquals(3, hits(QueryUtils.getDateRangeQuery("month", "2010-03", "2011-02")));
		// An empty bound gives null.
		assertNull(QueryUtils.getDateRangeQuery("month", "", "2011-02"));
		// A one-month range becomes one term on the yyyyMM value.
		assertEquals("month:202501", QueryUtils.getDateRangeQuery("month", "2025-01", "2025-01").toString());
		// 1900-01 to 2024-12 is 1500 months, one clause each, but the query holds only the maximum
		// clause count.
		assertEquals(BooleanQuery.getMaxClauseCount(), ((BooleanQuery) QueryUtils.getDateRangeQuery("month", "1900-01", "2024-12")).clauses().size());
		// Terms are required: only doc 1 has both java and search; with either word enough it
		// would be 4.
		assertEquals(1, hits(QueryUtils.getParseQuery("title", "java search")));
		// Wildcard input gives null instead of a query.
		assertNull(QueryUtils.getParseQuery("title", "jav*a"));
		assertEquals(2, hits(QueryUtils.getTermQuery("cat", "music")));
		// Ids 2 to 4 inclusive: 3 hits.
		assertEquals(3, hits(QueryUtils.getRangeQuery("id", 2, 4)));
	}

	@Test
	public void facetCounts() throws Exception {
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("book", 2);
		expected.put("music", 1);
		expected.put("film", 0);
		String[] values = { "book", "music", "film" };
		Query lucene = new TermQuery(new Term("title", "lucene"));
		// title:lucene matches docs 1, 2 and 5, giving book 2 and music 1; an unmatched value is
		// still listed with 0.
		assertEquals(expected, new FacetQuery(searcher, lucene).facetQuery("cat", values));
		assertEquals(expected, new RemoteFacetQuery(searcher, lucene).facetQuery("cat", values));
	}

	@Test
	public void hitsPager() throws Exception {
		Query all = QueryUtils.getRangeQuery("id", 1, 5);
		HitsPager pager = new HitsPager();
		// Page size 2, page 2: ids 3 and 4 in index order; five hits make 3 pages.
		pager.setPaginationParam(2, 2);
		List<Document> page = pager.takePageHits(searcher, searcher.search(all, 10));
		assertEquals("3", page.get(0).get("id"));
		assertEquals(2, page.size());
		assertEquals(3, pager.getPageCount());

		pager.setPaginationParam(2, 9);
		// Page 9 is past the end, so the pager moves to page 3, which holds only id 5.
		assertEquals(1, pager.takePageHits(searcher, searcher.search(all, 10)).size());
		assertEquals(3, pager.getCurrentPage());

		// With the extra value 2 the test expects two documents and 2 pages instead of 3.
		pager.setPaginationParam(2, 3, 2);
		assertEquals(2, pager.takePageHits(searcher, searcher.search(all, 10)).size());
		assertEquals(2, pager.getPageCount());
	}
}
