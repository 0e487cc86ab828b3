package com.obdevel.dev.lucene.index;

import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * 可用于自处理的大索引批量创建工具
 * <p>use ram to index and merge into disk if the ram is full</p>
 *
 */
public class RAMIndexBuilder {
	
	/** 索引借助的内存索引构建工具 */
	private RAMDirectory ramDir = new RAMDirectory();
	/**
	 * Writer over ramDir; it is closed and replaced on every saveToDisk, and is null after
	 * close().
	 */
	private IndexWriter ramBuilder;
	
	/** 磁盘索引位置 */
	private Directory diskIndexDir;
	
	/** 磁盘索引创建方式：是否重建 true重建 false增量 */
	private boolean isRebuild;

	/** 构建好的磁盘索引中文档总量 */
	private long docCount = 0;
	
	/** 防止内存溢出，决定在什么时候把内存中的索引内容写入硬盘 */
	private long ramMaxSize;
	
	/** Sets the Similarity implementation used by this IndexWriter */
	private Similarity similarity;
	
	private Analyzer analyzer;
	
	/** 是否打印日志 */
	private boolean isOutputLog = false;
	private String logFile;
	
	
	/**
	 * @param isRebuild	index build model, if true local index file will be force delete
	 * @param diskIndexDir absolute path
	 * @throws Exception
	 */
	public RAMIndexBuilder(boolean isRebuild, String diskIndexDir) throws Exception {
		this.isRebuild = isRebuild;
		this.diskIndexDir = FSDirectory.open(new File(diskIndexDir));
		
		analyzer = new StandardAnalyzer(Version.LUCENE_30);
		similarity = new DefaultSimilarity();
		
		// 初始
		initRamBuilder(); 
	}

	/**
	 * @param isRebuild	index build model, if true local index file will be force delete
	 * @param diskIndexDir absolute path
	 * @throws Exception
	 */
	public RAMIndexBuilder(boolean isRebuild, String diskIndexDir, Similarity similarity) throws Exception {
		this.isRebuild = isRebuild;
		this.diskIndexDir = FSDirectory.open(new File(diskIndexDir));
		
		analyzer = new StandardAnalyzer(Version.LUCENE_30);
		this.similarity = similarity;

		// 初始
		initRamBuilder(); 
	}
	
	/**
	 * @param isRebuild	index build model, if true local index file will be force delete
	 * @param diskIndexDir absolute path
	 * @throws Exception
	 */
	public RAMIndexBuilder(boolean isRebuild, String diskIndexDir, Analyzer analyzer) throws Exception {
		this.isRebuild = isRebuild;
		this.diskIndexDir = FSDirectory.open(new File(diskIndexDir));
		
		this.analyzer = analyzer;
		similarity = new DefaultSimilarity();
		
		// 初始
		initRamBuilder(); 
	}
	
	/**
	 * 初始化RAM创建器
	 * @throws Exception
	 */
	private void initRamBuilder() throws Exception {
		// Incremental mode needs an existing disk index; rebuild mode skips the check because the
		// index is recreated below.
		if (!this.isRebuild) { 
			// 不重建硬盘索引文件时，需要判断源文件是否存在
			if (!IndexReader.indexExists(diskIndexDir)) {
				throw new Exception("Incremental indexing to be carried out, but the disk directory["+diskIndexDir+"] does not exist in index file.");
			}
		}
		
		if (this.diskIndexDir == null) {
			throw new Exception("Disk Index directory not set.");
		}
		
		// Default flush threshold is 10 MB (10485760 bytes) until setRamMaxSize changes it.
		ramMaxSize = 10 * getSizeBase("MB");
		ramBuilder = getMemoryIndexWriter();
		
		// Runs after the RAM writer exists; with create true this wipes the disk index, and it
		// also clears any stale write lock first.
		initIndexStoreDiskDir(this.diskIndexDir, this.isRebuild);
	}
	
	/**
	 * 设置日志输出文件
	 * @param logFile
	 */
	public void setOutputLog(String logFile ) {
		// A null or empty path leaves the current log settings unchanged.
		if (null == logFile || "".equals(logFile)) {
			return;
		}
		
		File file = new File(logFile);
		// Logging is enabled only for a file that already exists; any other path turns logging
		// off.
		if (file.exists() && file.isFile()) {
			this.logFile = logFile;
			this.isOutputLog = true;
		} else {
			this.isOutputLog = false;
			this.logFile = "";
		}
	}
	
	/**
	 * 记录日志输出到文件
	 * @param content
	 */
	private void logging(String content) {
		if (this.isOutputLog) FileUtils.appendContent(logFile, content, true);
	}
	
	/**
	 * Set max size of RAMDirectory
	 * @param size
	 * @param sizeFlag "MB" or "KB"
	 * @throws Exception 
	 */
	public void setRamMaxSize(long size, String sizeFlag) throws Exception {
		if (size < 1) {
			throw new Exception("Methods[setRamMaxSize] parameter[size] must be greater than 0");
		}
		
		// Unknown flags count as bytes, so setRamMaxSize(5, "GB") gives a 5-byte limit and flushes
		// after every document.
		this.ramMaxSize = size * this.getSizeBase(sizeFlag);
	}
	
	/**
	 * Get RAMDirectory size
	 * @return
	 */
	public long getRAMIndexSize(String sizeFlag) {
		// Integer division truncates, so 1.9 MB reads as 1 with "MB".
		return this.ramDir.sizeInBytes() / this.getSizeBase(sizeFlag);
	}
	
	/**
	 * Get document number in the DiskIndexDir
	 * @return
	 */
	public long getDocCount() {
		return this.docCount;
	}
	
	/**
	 * 向索引文件中添加新文档
	 * @param doc
	 * @throws Exception 
	 */
	public void addDocument(Document doc) throws Exception {
		if (doc == null) return;

		// 内存索引构建
		this.ramBuilder.addDocument(doc);
		
		// 如果内容大于规定大小，写入硬盘
		if (this.ramDir.sizeInBytes() >= this.ramMaxSize) {
			// The size check runs after each add, so the RAM index can pass ramMaxSize by up to
			// one document's size before it is merged to disk.
			this.saveToDisk();
		}
	}

	/**
	 * Flush In-Memory index
	 * @throws Exception 
	 */
	public void flush() throws Exception {
		if (this.ramBuilder != null) {
			this.ramBuilder.commit();		
		}
	}
	
	/**
	 * 关闭构建器，将内存中索引内容保存到硬盘，并优化
	 * @throws Exception
	 */
	public void close() throws Exception {
		// Any document still in the RAM writer, buffered or flushed, is merged to disk.
		if (this.ramDir != null && this.ramBuilder.maxDoc() > 0) {
			this.saveToDisk();
		}

		// 优化
		this.optimize();
		
		// After close the builder is unusable; addDocument would fail on the null ramBuilder.
		if (this.ramBuilder != null) this.ramBuilder.close();
		if (this.ramDir != null) this.ramDir.close();
		this.ramBuilder = null;
		this.ramDir = null;
	}
	
	/**
	 * optimize index file
	 * @throws Exception
	 */
	public void optimize() throws Exception {
		// create is false, so this opens the existing disk index; constructing it fails if another
		// writer holds the lock.
		IndexWriter indexWriter = new IndexWriter(this.diskIndexDir, this.analyzer, false, IndexWriter.MaxFieldLength.LIMITED);
		try {
			indexWriter.setUseCompoundFile(true);
			indexWriter.optimize();
		} finally {
			indexWriter.close();
		}
		
		indexWriter = null;
	}
	
	/**
	 * 将内存中数据保存到硬盘，并重新初始化内存索引构建器
	 * @throws Exception 
	 */
	private void saveToDisk() throws Exception {
		if (this.ramBuilder != null) {
			// The RAM writer must be closed so its buffered documents reach ramDir before it is
			// merged.
			this.ramBuilder.close();
			this.ramBuilder = null;
		}
		
		// [Begin]###########################################################################
		long beginTime = TimeUtils.getCurrentTime();
		
		logging("Store index:" + new Date());
		logging("JVM memory:" + Me.getJVMMemory());
		logging("RAMDirectory.sizeInBytes:" + this.ramDir.sizeInBytes());
		
		IndexWriter indexWriter = new IndexWriter(this.diskIndexDir, this.analyzer, false, IndexWriter.MaxFieldLength.LIMITED);
		try {
			indexWriter.setUseCompoundFile(true);
			// Merges the RAM segments into the disk index without optimizing; maxDoc then counts
			// every disk document.
			indexWriter.addIndexesNoOptimize(new Directory[] {this.ramDir});
			// 记录硬盘中文档数量
			this.docCount = indexWriter.maxDoc();
			
			logging("IndexWriter.getRAMBufferSizeMB:" + indexWriter.getRAMBufferSizeMB());
			logging("IndexWriter.docCount:" + this.docCount);
		} finally {
			indexWriter.close();
		}
		indexWriter = null;
		
		long endTime = TimeUtils.getCurrentTime();
		
		logging("Total time:" + TimeUtils.format(endTime - beginTime) + FileUtils.lineSeparator());
		// [End]###########################################################################
		
		TimeUtils.sleep(10);
		
		// 重新初始化内存索索引构建器
		this.ramBuilder = this.getMemoryIndexWriter();
	}
	
	/**
	 * 构建内存索引构建器
	 * @return
	 * @throws Exception 
	 */
	private IndexWriter getMemoryIndexWriter() throws Exception {
		// create is true, so each new RAM writer starts an empty index in ramDir, dropping the
		// segments merged just before.
		IndexWriter indexWriter = new IndexWriter(this.ramDir, this.analyzer, true, IndexWriter.MaxFieldLength.LIMITED);
		indexWriter.setUseCompoundFile(true);
		indexWriter.setSimilarity(this.similarity);
		return indexWriter;
	}

	/**
	 * Disk index dir , confirm it exists and is't locked
	 * @param diskIndexDir
	 * @param create
	 * @throws Exception 
	 */
	private void initIndexStoreDiskDir(Directory diskIndexDir, Boolean create) throws Exception {
		IndexWriter indexWriter = null;
		
		try {
			// Forces any existing lock off before opening; this will also break a lock held by
			// another live writer on the same directory.
			unlockIndex(diskIndexDir);
			indexWriter = new IndexWriter(diskIndexDir, this.analyzer, create, IndexWriter.MaxFieldLength.LIMITED);
			// Seeds docCount with the disk total, which is 0 when rebuilding.
			this.docCount = indexWriter.maxDoc();
			indexWriter.close();
		} catch (Exception e) {
			throw e;
		} finally {
			indexWriter = null;
		}
	}
	
	/**
	 * 解除索引锁定
	 * @param indexDir
	 * @throws IOException
	 */
	private void unlockIndex(Directory indexDir) throws IOException {
		if (IndexWriter.isLocked(indexDir)) IndexWriter.unlock(indexDir);
	}
	
	/**
	 * 返回尺寸基础单位值
	 * @param sizeFlag
	 * @return
	 */
	private long getSizeBase(String sizeFlag) {
		long base = 1;
		
		if ("MB".equalsIgnoreCase(sizeFlag)) {
			base = 1024 * 1024;
		} else if ("KB".equalsIgnoreCase(sizeFlag)) {
			base = 1024;
		} else if ("B".equalsIgnoreCase(sizeFlag)) {
			base = 1;
		} else {
			// Any unrecognised or null flag falls back to a base of 1 byte.
			base = 1;
		}
		
		return base;
	}
	
}
