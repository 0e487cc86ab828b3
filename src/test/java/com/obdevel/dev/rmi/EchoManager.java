/*
 * Registers one task, "echo", which returns its argument under "echo" and the current server
 * status under "status". When a registry is given, it also builds an in-memory index with one
 * document titled "remote search" and binds a RemoteSearchable over it as "SearchService".
 */
package com.obdevel.dev.rmi;

import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.RemoteSearchable;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * A ServiceManager with one task, "echo"; given a registry it also binds a RemoteSearchable over
 * one document under "SearchService".
 */
public class EchoManager extends ServiceManager {

	/**
	 * Without a registry no search service is built or bound; only the echo task exists.
	 */
	public EchoManager(String configFile) throws Exception {
		this(configFile, null);
	}

	public EchoManager(String configFile, Registry registry) throws Exception {
		super(configFile, registry);
		register("echo", new TaskInterface() {
			public Map<String, Object> work(Map<String, Object> argument) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("echo", argument);
				result.put("status", getServerStatus());
				return result;
			}
		});
		if (registry != null) {
			RAMDirectory dir = new RAMDirectory();
			// StandardAnalyzer splits "remote search" into the terms remote and search, which is
			// why a TermQuery for title:remote finds this document.
			IndexWriter writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_30), true, IndexWriter.MaxFieldLength.LIMITED);
			Document doc = new Document();
			doc.add(new Field("title", "remote search", Field.Store.YES, Field.Index.ANALYZED));
			writer.addDocument(doc);
			writer.close();
			// rebind replaces any earlier binding under this name instead of failing; the searcher
			// opens the index read-only through the true flag.
			registry.rebind("SearchService", new RemoteSearchable(new IndexSearcher(dir, true)));
		}
	}
}
