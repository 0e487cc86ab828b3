/*
 * Checks that CustomQueryParser.parse and CustomMultiFieldQueryParser turn a plain word into one
 * optional clause per field, title then content, and that both refuse wildcard and fuzzy syntax
 * with a ParseException.
 */
package com.obdevel.dev.lucene.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class QueryParsersTest {
	private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	private final String[] fields = { "title", "content" };

	@Test
	public void queryOverSeveralFieldsOrsThem() throws Exception {
		// No + on either clause means both are optional, so a match in one field is enough.
		assertEquals("title:lucene content:lucene", CustomQueryParser.parse("lucene", fields, analyzer).toString());
		assertEquals("title:lucene content:lucene", new CustomMultiFieldQueryParser(fields, analyzer).parse("lucene").toString());
	}

	@Test
	public void wildcardAndFuzzyFormsAreRefused() throws Exception {
		// Each form is tried with both parsers.
		for (String q : new String[] { "lu*ne", "lucene~" }) {
			try {
				CustomQueryParser.parse(q, fields, analyzer);
				fail(q);
			} catch (ParseException expected) {
			}
			try {
				new CustomMultiFieldQueryParser(fields, analyzer).parse(q);
				fail(q);
			} catch (ParseException expected) {
			}
		}
	}
}
