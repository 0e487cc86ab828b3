/*
 * Exercises the Lucene 3.0 index helpers against folders from the TemporaryFolder rule.
 * RAMIndexBuilder either rebuilds or appends to an index already on disk and writes on close.
 * IndexProvider's adds, updates and deletes show after commit and reach the folder on syncToDisk.
 * IndexUtils checks whether an index exists, handles write locks and formats byte sizes. On-disk
 * counts are always read back through a separate read-only reader.
 */
package com.obdevel.dev.lucene.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Document doc(String id, String text) {
		Document doc = new Document();
		// Not analyzed, so a Term on id matches the exact value for update, delete and lookup.
		doc.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("text", text, Field.Store.YES, Field.Index.ANALYZED));
		return doc;
	}

	private static int numDocs(File dir) throws Exception {
		// A fresh reader sees only what has been written to the folder, and finally closes it even
		// if numDocs throws.
		IndexReader reader = IndexReader.open(FSDirectory.open(dir), true);
		try {
			return reader.numDocs();
		} finally {
			reader.close();
		}
	}

	@Test
	public void ramIndexBuilderRebuild() throws Exception {
		File dir = tmp.newFolder();
		// With true the builder works in an empty folder; the incremental test shows false there
		// is refused.
		RAMIndexBuilder builder = new RAMIndexBuilder(true, dir.getPath());
		for (int i = 0; i < 3; i++) {
			builder.addDocument(doc("" + i, "some text " + i));
		}
		builder.close();
		assertEquals(3, numDocs(dir));
	}

	@Test
	public void ramIndexBuilderCountsDiskDocumentsAndKeepsTheLastOnes() throws Exception {
		File dir = tmp.newFolder();
		// Two documents written directly give incremental mode an index to open.
		IndexWriter writer = new IndexWriter(FSDirectory.open(dir), new StandardAnalyzer(Version.LUCENE_30), true,
				IndexWriter.MaxFieldLength.LIMITED);
		writer.addDocument(doc("1", "one"));
		writer.addDocument(doc("2", "two"));
		writer.close();
		RAMIndexBuilder builder = new RAMIndexBuilder(false, dir.getPath());
		Document small = new Document();
		// A document with no stored fields, still expected to be counted.
		small.add(new Field("text", "indexed only", Field.Store.NO, Field.Index.ANALYZED));
		builder.addDocument(small);
		// Before close only the two disk documents count; after close it is three.
		assertEquals(2, builder.getDocCount());
		builder.close();
		assertEquals(3, numDocs(dir));
		assertEquals(3, builder.getDocCount());
	}

	@Test
	public void ramIndexBuilderIncrementalNeedsAnIndex() throws Exception {
		try {
			new RAMIndexBuilder(false, tmp.newFolder().getPath());
			fail();
		} catch (Exception e) {
			// Only the message's opening is fixed.
			assertTrue(e.getMessage().startsWith("Incremental indexing"));
		}
	}

	@Test
	public void indexProviderWritesThroughToDisk() throws Exception {
		// The folder does not exist yet; the later reopen expects the data there.
		File dir = new File(tmp.getRoot(), "index");
		IndexProvider provider = new IndexProvider(dir.getPath(), false);
		provider.addDocument(doc("1", "first"));
		provider.addDocument(doc("2", "second"));
		// Update replaces the document with id 1 and delete removes id 2; after commit
		// queryDocument sees "changed" and null.
		provider.updateDocument(new Term("id", "1"), doc("1", "changed"));
		provider.deleteDocument(new Term("id", "2"));
		provider.commit();
		assertEquals("changed", provider.queryDocument(new Term("id", "1")).get("text"));
		assertNull(provider.queryDocument(new Term("id", "2")));
		// Only now does the folder hold the documents, so the count reflects the update and
		// delete: 1.
		provider.syncToDisk();
		assertEquals(1, numDocs(dir));
		provider.addDocument(doc("3", "third"));
		provider.syncToDisk();
		assertEquals(2, numDocs(dir));
		// After close, addDocument must fail with exactly this message.
		provider.close(false);
		try {
			provider.addDocument(doc("4", "refused"));
			fail();
		} catch (Exception e) {
			assertEquals("IndexProvider already closed", e.getMessage());
		}
		// A new provider on the same folder sees both synced documents, including the one added
		// after the first sync.
		IndexProvider second = new IndexProvider(dir.getPath(), false);
		assertEquals(2, second.numDocs());
		assertEquals("third", second.queryDocument(new Term("id", "3")).get("text"));
		second.close(false);
	}

	/**
	 * The timeout turns a close that never returns into a failure instead of a hang.
	 */
	@Test(timeout = 30000)
	public void failedSyncLetsCloseEnd() throws Exception {
		File dir = new File(tmp.getRoot(), "index");
		IndexProvider provider = new IndexProvider(dir.getPath(), false);
		provider.addDocument(doc("1", "first"));
		// A plain file in place of the folder makes the next disk write fail with IOException.
		IndexProvider.deleteDir(dir);
		assertTrue(dir.createNewFile());
		try {
			provider.syncToDisk();
			fail();
		} catch (IOException expected) {
		}
		try {
			// close must also report the failure, and return.
			provider.close(false);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void indexUtilsLocksAndSizes() throws Exception {
		// confirmIndexDir makes the folder and returns its path; a new folder holds no index yet.
		File dir = new File(IndexUtils.confirmIndexDir(new File(tmp.getRoot(), "utils").getPath()));
		assertTrue(dir.isDirectory());
		assertFalse(IndexUtils.indexExists(dir.getPath()));
		IndexWriter writer = new IndexWriter(FSDirectory.open(dir), new StandardAnalyzer(Version.LUCENE_30), true,
				IndexWriter.MaxFieldLength.LIMITED);
		writer.addDocument(doc("1", "text"));
		writer.commit();
		assertTrue(IndexUtils.indexExists(dir.getPath()));
		// An open writer holds the write lock until close.
		assertTrue(IndexUtils.isLocked(dir.getPath()));
		writer.close();
		assertFalse(IndexUtils.isLocked(dir.getPath()));
		// A plain file counts as unlocked.
		assertFalse(IndexUtils.isLocked(tmp.newFile().getPath()));
		// SimpleFSLockFactory treats a write.lock file in dir as the lock, so a lock file made by
		// hand later counts too.
		Directory simple = FSDirectory.open(dir, new SimpleFSLockFactory(dir));
		writer = new IndexWriter(simple, new StandardAnalyzer(Version.LUCENE_30), IndexWriter.MaxFieldLength.LIMITED);
		assertTrue(IndexUtils.isLocked(simple));
		// Frees the lock though the writer is still open.
		IndexUtils.unlockIndex(simple);
		assertFalse(IndexUtils.isLocked(simple));
		new File(dir, IndexWriter.WRITE_LOCK_NAME).createNewFile();
		assertTrue(IndexUtils.isLocked(simple));
		IndexUtils.deleteWriteLock(dir.getPath());
		assertFalse(IndexUtils.isLocked(simple));
		// 1572864 is 1.5 × 1024 × 1024, shown with two decimals as 1.50MB; 512 stays in bytes,
		// with one decimal.
		assertEquals("1.50MB", IndexUtils.getBytesLiteral(1572864));
		assertEquals("512.0B", IndexUtils.getBytesLiteral(512));
	}
}
