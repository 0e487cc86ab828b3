/*
 * Static helpers for Lucene indexes kept in file-system directories: they create the index folder,
 * test for and clear the write lock, test whether an index exists, list the files in a
 * RAMDirectory and format byte counts with units. The String overloads open an FSDirectory, query
 * it and close it. The Directory overloads work on the caller's directory and leave it open. Most
 * IOExceptions are swallowed, so a failure shows up as false or as doing nothing. The lock methods
 * are static synchronized, so within one JVM they run one at a time on the class monitor.
 */
package com.obdevel.dev.lucene.index;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * 索引工具类
 * 
 */
public class IndexUtils {

	/**
	 * Confirm indexDir exists or make directory
	 * @param diskIndexDir
	 * @return
	 * @throws Exception 
	 */
	public static String confirmIndexDir(String diskIndexDir) throws Exception {
		// A null or empty path is rejected before the file system is touched.
		if (diskIndexDir == null || "".equals(diskIndexDir)) {
			throw new Exception("Error: Could not create directory");
		}
		
		File diskDir = new File(diskIndexDir);
		if (!diskDir.exists()) {
			// mkdir creates only the last path segment, so a missing parent makes it fail. The
			// second exists check then throws, and it also accepts a folder that some other
			// process created meanwhile.
			diskDir.mkdir();
		}
		if (!diskDir.exists()) {
			throw new Exception("Error: Could not create directory");
		}
		
		// A relative input is resolved against the working directory.
		return diskDir.getAbsolutePath();
	}
	
	/**
	 * Unlocking IndexFiles
	 * @param indexDir
	 */
	public static synchronized void unlockIndex(String indexDir) {
		Directory indexDirectory;
		try {
			// Any IOException from opening, checking or unlocking is swallowed, so the caller gets
			// no signal that unlocking failed.
			indexDirectory = FSDirectory.open(new File(indexDir));
			if (IndexWriter.isLocked(indexDirectory)) {
				IndexWriter.unlock(indexDirectory);
			}
			indexDirectory.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Unlocking index
	 * @param indexDir
	 */
    public static synchronized void unlockIndex(Directory indexDir) {
    	try {
    		// Unlike the String overload, this one unlocks without first checking isLocked.
    		IndexWriter.unlock(indexDir);
    	} catch (IOException e) {
    	}
    }
    
	/**
	 * Delete indexDir/write.lock's file
	 * @param indexDir
	 */
	public static synchronized void deleteWriteLock(String indexDir) {
		try {
			File file = new File(indexDir);
			if (file.isDirectory()) {
				// Builds dir + separator + WRITE_LOCK_NAME and deletes that file directly, without
				// opening a Directory. The boolean from delete is ignored, so a lock file that is
				// not there is not an error.
				String lockfile =  file.getPath().concat(File.separator).concat(IndexWriter.WRITE_LOCK_NAME);
				new File(lockfile).delete();
			}
			file = null;
		} catch (Exception e) {
		}
	}
	
    /**
     * Index exists
     * @param directory
     * @return
     */
    public static boolean indexExists(String directory) {
    	Directory d = null;
		try {
			d = FSDirectory.open(new File(directory));
		} catch (IOException e1) {
			// A failed open prints the stack trace and leaves d null, which makes the method
			// return false.
			e1.printStackTrace();
			d = null;
		}
		
		if (d != null) {
			try {
				// The result is read before close so that it survives closing the directory.
				boolean exists = IndexReader.indexExists(d);
				d.close();
				return exists;
			} catch (IOException e) {
			}
		}
    	return false;
    }	
	
    /**
     * Index exists
     * @param indexDir
     * @return
     */
    public static boolean indexExists(Directory indexDir) {
    	try {
    		// An IOException maps to false, the same answer as for an index that does not exist.
    		return IndexReader.indexExists(indexDir);
    	} catch (IOException e) {
    	}
    	return false;
    }
    
    /**
     * Index locked?
     * @param indexDir
     * @return
     */
    public static synchronized boolean isLocked(Directory indexDir) {
    	try {
    		if (IndexWriter.isLocked(indexDir)) return true;
    	} catch (IOException e) {
    	}
    	return false;
    }

    /**
     * Index locked?
     * @param indexDir
     * @return
     */
    public static synchronized boolean isLocked(String indexDir) {
    	Directory indexDirectory = null; 
     	
    	try {
    		indexDirectory = FSDirectory.open(new File(indexDir));
		} catch (IOException e) {
		}
		
    	try {
    		// If the open above failed, indexDirectory is still null here and the result is false.
    		if (indexDirectory != null) {
    			boolean locked = IndexWriter.isLocked(indexDirectory);
    			indexDirectory.close();
    			return locked;
    		}
    	} catch (IOException e) {
    	}
    	return false;
    }
    
    /**
     * Print Ram Dir FileList
     * @param indexDir
     */
    public static void printRAMDirectoryFileList(RAMDirectory indexDir) {
    	if (indexDir == null) return;
    	
    	// Prints each file name held in memory, one per line, to stdout.
    	String[] fileList = indexDir.listAll();
		for (String f : fileList) {
			System.out.println(f);
		}
    }
    
    /**
     * 返回Bytes带单位的字符串
     * @param bytes
     * @return
     */
    public static String getBytesLiteral(double bytes) {
    	String res = "";
    	// Thresholds use binary units. For example, 1536 bytes gives 1536/1024 = 1.5, printed as
    	// "1.50KB", and 5,000,000 bytes gives about 4.768, printed as "4.77MB".
    	if (bytes >= 1024 * 1024 * 1024) {
    		res = new DecimalFormat("#.00").format(bytes / (1024 * 1024 * 1024)) + "GB";
    	} else if (bytes >= 1024 * 1024) {
    		res = new DecimalFormat("#.00").format(bytes / (1024 * 1024)) + "MB";
    	} else if (bytes >= 1024) {
    		res = new DecimalFormat("#.00").format(bytes / 1024) + "KB";
    	} else {
    		// Below 1024 there is no scaling, and String.valueOf(double) gives, for example,
    		// "512.0B".
    		res = String.valueOf(bytes) + "B";
    	}
    	
    	return res;
    }
	
}
