/*
 * Keeps a Lucene index in memory, loaded from a disk directory when one exists, and writes it back
 * to that directory on demand or on close. Every write goes through one IndexWriter on the
 * RAMDirectory, and syncToDisk and close replace the disk index with the RAM contents. Three flags
 * carry shared state: the closed flag makes most methods throw, the modified flag lets syncToDisk
 * skip an unchanged index, and the volatile sync flag makes close wait for a running copy. The
 * expected order is construct, change documents, then syncToDisk or close; reopen swaps in a fresh
 * writer over the same RAM data.
 */
package com.obdevel.dev.lucene.index;

import com.obdevel.dev.util.datetime.TimeUtils;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * 内存索引提供器，可同步至硬盘
 * 
 */
public class IndexProvider {

	// main method for test
	public static void main(String[] args) throws Exception {
		Document doc1 = new Document();
		doc1.add(new Field("bookId", "111", Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		doc1.add(new Field("shopId", "3119", Field.Store.YES,
				Field.Index.NOT_ANALYZED));
		doc1.add(new Field("bizType", "删除此抽象路径名表示的文件或目录删除此抽象路径名表示的文件或目录",
				Field.Store.YES, Field.Index.NOT_ANALYZED));

		String diskIndexDir = "D:/data/verify/index/1";

		// Opens without rebuilding, so an existing disk index is loaded and its document count
		// printed.
		IndexProvider provider = new IndexProvider(diskIndexDir, false);

		System.out.println(provider.maxDoc());
	}

	/**
	 * 硬盘索引文件目录
	 */
	private String diskIndexDir;

	/**
	 * RAM缓存
	 */
	private RAMDirectory ramIndexDir;

	/**
	 * 创建分词器
	 */
	private Analyzer analyzer;

	/**
	 * 自定义相似器
	 */
	private Similarity similarity;

	/**
	 * 是否重建索引
	 */
	private boolean isRebuildIndex = false;

	/**
	 * 内存索引写入器
	 */
	private IndexWriter ramWriter;

	/**
	 * 是否已关闭当前提供者
	 */
	private boolean isCloseProvider = true;

	/**
	 * 索引文件是否被修改了
	 */
	private boolean isModifyIndex = false;

	/**
	 * 是否正在 syncToDisk true：正在 syncToDisk false：没有进行 syncToDisk
	 */
	private volatile boolean isSyncToDisk = false;

	/**
	 * 使用标准分词器的构造函数
	 */
	public IndexProvider(String diskIndexDir, boolean isRebuildIndex)
			throws Exception {
		this(diskIndexDir, isRebuildIndex, new StandardAnalyzer(
				Version.LUCENE_30), null);
	}

	/**
	 * 缺省构造函数
	 */
	public IndexProvider(String diskIndexDir, boolean isRebuildIndex,
			Analyzer analyzer) throws Exception {
		this(diskIndexDir, isRebuildIndex, analyzer, null);
	}

	/**
	 * all 构造函数 diskIndexDir 硬盘目录 isRebuildIndex 是否重建索引 analyzer 索引解析
	 * similarity 相关性
	 */
	public IndexProvider(String diskIndexDir, boolean isRebuildIndex,
			Analyzer analyzer, Similarity similarity) throws Exception {

		// 初始化diskIndexDir、RAMDirectory、ramWriter
		this.diskIndexDir = diskIndexDir;
		this.isRebuildIndex = isRebuildIndex;
		this.analyzer = analyzer;
		this.similarity = similarity;
		// The directory must exist before openIndex looks for an index in it, so these two calls
		// keep this order.
		this.initIndexDir();
		this.openIndex();

		if (ramIndexDir == null || ramWriter == null) {
			throw new Exception("RAM Writer is not null");
		}

		// Only now do the guarded methods accept calls; a failure above leaves no usable provider.
		this.isCloseProvider = false;

	}

	/**
	 * 添加索引 doc 文件对象
	 */
	public boolean addDocument(Document doc) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		// The flag is set before the write, so it stays true even when the write throws, and a
		// later sync still copies the index.
		isModifyIndex = true;
		try {
			// 添加索引 文件
			ramWriter.addDocument(doc);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 更新索引 term 索引对象 字段 doc 文件对象
	 */
	public boolean updateDocument(Term term, Document doc) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		isModifyIndex = true;
		try {
			// Lucene deletes every document containing term and then adds doc, as one update.
			ramWriter.updateDocument(term, doc);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 根据字段删除索引 term Term 对象 Document.Field(String name, String value, Store
	 * store, Index index) Field.Store 是否存储 Field.Index 是否分析
	 */
	public boolean deleteDocument(Term term) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		isModifyIndex = true;
		try {
			ramWriter.deleteDocuments(term);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 根据字段删除索引 多个字段
	 */
	public boolean deleteDocuments(Term... terms) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		isModifyIndex = true;
		try {
			ramWriter.deleteDocuments(terms);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 根据简单的查询来删除查询结果返回的索引（查询串必须在Lucene搜索语法范围里）
	 */
	public boolean deleteDocuments(Query query) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		isModifyIndex = true;
		try {
			ramWriter.deleteDocuments(query);
			return true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 按关键字查询（要求Store=Field.Store.YES）
	 */
	public Document queryDocument(Term term) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		if (term == null) {
			return null;
		}

		// 构造检索器
		IndexSearcher searcher = new IndexSearcher(ramIndexDir);
		// 构造查询项
		Query query = new TermQuery(term);
		// The searcher reads the last commit of the RAM directory, so documents added or deleted
		// since the last commit or sync are not seen; only the top hit is returned.
		Document doc = null;
		try {
			// 获取最高的文档数，1个
			TopDocs topDocs = searcher.search(query, 1);

			// totalHits 文档数
			if (topDocs.totalHits > 0) {
				// scoreDoc 文档
				doc = searcher.doc(topDocs.scoreDocs[0].doc);
			}
		} finally {
			// The searcher opened its own reader on the directory, and closing it closes that reader.
			searcher.close();
		}

		return doc;
	}

	/**
	 * 以文档 id 取文档
	 */
	public Document document(int n) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		Document doc = null;

		// A reader taken from the writer also sees uncommitted changes, unlike queryDocument; n is
		// a document number in this reader and can change after merges or optimize.
		IndexReader reader = ramWriter.getReader();
		try {
			doc = reader.document(n);
		} finally {
			reader.close();
		}

		return doc;
	}

	/**
	 * 取得内存接口类 RAMDirectory
	 */
	public RAMDirectory getRAMDirectory() throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		return ramIndexDir;
	}

	public String getDiskIndexDir() {
		return this.diskIndexDir;
	}

	/**
	 * 索引是否被修改过
	 */
	public boolean isModifyIndex() {
		return isModifyIndex;
	}

	/**
	 * 返回当前索引目录（包括添加的、删除了但没有提交的）文档的数目
	 */
	public int maxDoc() {

		int maxDoc = 0;

		if (!isCloseProvider) {
			// maxDoc still counts documents marked deleted whose space is not yet reclaimed.
			maxDoc = ramWriter.maxDoc();
		}

		return maxDoc;
	}

	/**
	 * 返回当前索引目录中文档的数目，已关闭时返回 0
	 */
	public int numDocs() {

		int numDocs = 0;

		if (isCloseProvider) {
			return numDocs;
		}

		try {
			// Unlike maxDoc, this count leaves out documents the writer has marked deleted.
			numDocs = ramWriter.numDocs();
		} catch (IOException e) {
			numDocs = 0;
		}

		return numDocs;
	}

	/**
	 * 手工启动优化 启动优化
	 */
	public void optimize() throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		ramWriter.optimize();
	}

	/**
	 * 手工启动提交 commit
	 */
	public void commit() throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		ramWriter.commit();
	}

	/**
	 * 同步内存索引至硬盘 isOptimize 是否优化索引
	 */
	public void syncToDisk(boolean isOptimize) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		// With no change since the last successful sync there is nothing to copy, and the disk
		// index is left as it is.
		if (!isModifyIndex) {
			return;
		}

		// This flag makes close wait until the copy finishes; it is cleared however the copy ends.
		isSyncToDisk = true;
		try {
			// The directory holds only committed changes, so they are committed before the copy.
			ramWriter.commit();

			// 创建内存索引文件对象
			RAMDirectory tempRamDir = new RAMDirectory();

			// The copy is a snapshot, so the disk writer reads from it rather than from the
			// directory ramWriter keeps writing to.
			try {
				RAMDirectory.copy(ramIndexDir, tempRamDir, false); // 复制内存索引文件内容，不关闭原目录
			} catch (IOException e) {
				throw e;
			}

			// Create mode replaces whatever index the disk directory held, so the disk ends up
			// holding exactly the snapshot.
			IndexWriter fsWriter = new IndexWriter(
					FSDirectory.open(new File(diskIndexDir)), analyzer, true,
					IndexWriter.MaxFieldLength.LIMITED); // 重新创建硬盘索引
			try {
				fsWriter.setUseCompoundFile(true);
				fsWriter.addIndexesNoOptimize(new Directory[] { tempRamDir }); // 添加内存索引到硬盘索引，不优化
				if (isOptimize) {
					fsWriter.optimize();
				}
			} finally {
				fsWriter.close();
			}

			// Cleared only after the disk writer closes; if any step throws, the flag stays set
			// and the next sync tries again.
			isModifyIndex = false;
		} finally {
			isSyncToDisk = false;
		}
	}

	/**
	 * 同步内存索引至硬盘（副本） syncToDisk
	 */
	public void syncToDisk() throws Exception {
		syncToDisk(false);
	}

	/**
	 * 销毁索引写索引，并重建 isDestroyDiskIndex 是否销毁硬盘
	 */
	public void destory(boolean isDestroyDiskIndex) throws Exception {

		if (isCloseProvider) {
			throw new Exception("IndexProvider already closed");
		}

		// 关闭索引写
		ramWriter.close();
		// A writer opened in create mode on the RAM directory empties it; the first such writer is
		// closed straight away, and a second one becomes the live writer, configured as in
		// openIndex.
		ramWriter = null;
		// 建立创建新的索引写索引
		ramWriter = new IndexWriter(ramIndexDir, analyzer, true,
				IndexWriter.MaxFieldLength.LIMITED);
		// 关闭索引写，删除索引
		ramWriter.close();
		ramWriter = null;
		// 建立创建新的索引写索引
		ramWriter = new IndexWriter(ramIndexDir, analyzer, true,
				IndexWriter.MaxFieldLength.LIMITED);
		// 设置自定义相似度
		if (similarity != null) {
			ramWriter.setSimilarity(similarity);
		}

		ramWriter.setUseCompoundFile(true); // 使用复合文件格式

		if (isDestroyDiskIndex) {
			// A create-mode writer closed at once leaves an empty index on disk.
			IndexWriter fsWriter = new IndexWriter(
					FSDirectory.open(new File(diskIndexDir)), analyzer, true,
					IndexWriter.MaxFieldLength.LIMITED);
			fsWriter.close();
			fsWriter = null;
		}

	}

	/**
	 * 需要关闭IndexProvider isOptimize 是否优化索引
	 */
	public void close(boolean isOptimize) throws Exception {

		// Lets a running syncToDisk finish its copy before the RAM writer is closed.
		while (isSyncToDisk) {
			TimeUtils.sleep(1);
		}

		// Closing the writer commits its pending changes to the RAM directory before they are
		// copied.
		ramWriter.close();

		// With no index in memory nothing is written to disk, and the method returns here.
		if (!indexExists(ramIndexDir)) {
			return;
		}

		// The disk index is recreated from the whole RAM directory, even when nothing changed
		// since the last sync.
		IndexWriter fsWriter = new IndexWriter(
				FSDirectory.open(new File(diskIndexDir)), analyzer, true,
				IndexWriter.MaxFieldLength.LIMITED);
		try {
			fsWriter.setUseCompoundFile(true);
			fsWriter.addIndexesNoOptimize(new Directory[] { ramIndexDir });
			if (isOptimize) {
				fsWriter.optimize();
			}
		} finally {
			fsWriter.close();
		}

		ramIndexDir.close();

		// From here on guarded methods throw, and maxDoc and numDocs return 0.
		isCloseProvider = true;
	}

	/**
	 * 重新打开 IndexProvider isOptimize 是否优化索引
	 */
	public void reopen(boolean isOptimize) throws Exception {

		// Marked closed during the swap so guarded calls made meanwhile throw instead of using the
		// writer being closed.
		isCloseProvider = true;

		if (isOptimize) {
			ramWriter.optimize();
		}

		ramWriter.close();

		boolean isCreate = false;
		// The existing RAM index is kept and only opened again; create mode is used only when
		// there is none.
		if (!indexExists(ramIndexDir)) {
			isCreate = true;
		}

		ramWriter = new IndexWriter(ramIndexDir, analyzer, isCreate,
				IndexWriter.MaxFieldLength.LIMITED);
		// 设置自定义相似度
		if (similarity != null) {
			ramWriter.setSimilarity(similarity);
		}

		ramWriter.setUseCompoundFile(true); // 使用复合文件格式

		isCloseProvider = false;
	}

	/**
	 * ram文件列表
	 */
	public static void printRamFiles(RAMDirectory ramDir) {
		System.out.println("===========ram file list==============");
		String[] files = ramDir.listAll();
		for (String file : files) {
			System.out.println(file);
		}
	}

	/**
	 * 打开索引写索引文件
	 * <p/>
	 * 重建索引
	 */
	private void openIndex() throws Exception {

		// RAMDirectory copies the disk index into memory once; later changes on disk are not seen
		// by this provider.
		if (indexExists(diskIndexDir)) {
			ramIndexDir = new RAMDirectory(FSDirectory.open(new File(
					diskIndexDir)));
		} else {
			ramIndexDir = new RAMDirectory();
		}

		// Opening a writer without create mode on a directory with no index fails, so an empty RAM
		// directory forces create mode. A rebuild request instead discards the loaded copy in
		// memory, while the disk keeps it until the next sync or close.
		if (!indexExists(ramIndexDir)) {
			isRebuildIndex = true;
		}

		ramWriter = new IndexWriter(ramIndexDir, analyzer, isRebuildIndex,
				IndexWriter.MaxFieldLength.LIMITED);
		if (similarity != null) { // 设置自定义相似度
			ramWriter.setSimilarity(similarity);
		}

		ramWriter.setUseCompoundFile(true); // 使用复合文件格式
	}

	/**
	 * 初始化索引文件目录
	 */
	private void initIndexDir() throws Exception {
		File file = new File(diskIndexDir);

		// An existing plain file at the path can never serve as the index directory.
		if (file.isFile()) {
			throw new Exception("Invalid index file directory");
		}

		if (!file.exists()) {
			file.mkdirs();
		}

		// Also catches a failed mkdirs, which returns false without throwing.
		if (!file.isDirectory()) {
			throw new Exception("Invalid index file directory");
		}

		if (!file.canWrite()) {
			throw new Exception("Index file directory can not write");
		}

	}

	private static boolean indexExists(String indexDir) {

		Directory directory = null;

		// A failure to open or to check the directory counts as no index.
		try {
			directory = FSDirectory.open(new File(indexDir));
		} catch (IOException e) {

		}

		if (directory != null) {
			try {
				return IndexReader.indexExists(directory);
			} catch (IOException e) {

			}
		}

		return false;
	}

	private static boolean indexExists(Directory indexDir) {
		try {
			return IndexReader.indexExists(indexDir);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 递归删除目录及其中的文件
	 */
	public static boolean deleteDir(File f) {
		// A plain file skips the loop and is removed by the delete below; subdirectories are
		// emptied recursively first because File.delete removes only empty directories.
		if (f.isDirectory()) {
			File[] files = f.listFiles();

			// listFiles returns null for an unreadable directory, which is then left in place.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDir(files[i]);
				} else if (files[i].isFile()) {
					files[i].delete();
				}
			}
		}

		// False when f or anything in it could not be deleted.
		return f.delete();
	}
}
