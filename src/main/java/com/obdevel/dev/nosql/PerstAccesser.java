/*
 * Stores arbitrary objects under unique string keys in a Perst storage file. The constructor opens
 * the file and looks up the root, which holds a persistent unique String index; on first use it
 * creates that index and installs it as root. Every other method reads or changes that index
 * through Record objects, which pair a key with its value. commit, deleteAll and close call the
 * storage's commit, while put and remove do not.
 */
package com.obdevel.dev.nosql;

import org.garret.perst.Index;
import org.garret.perst.Key;
import org.garret.perst.Persistent;
import org.garret.perst.Storage;
import org.garret.perst.StorageFactory;

/**
 * 基于Perst的NoSQL实现.
 */

public class PerstAccesser {
  
  private Storage perstDb;
  
  private Index<Record> dbIndex;
  
  /**
   * Record and Indices are static nested classes, so a stored instance holds no reference to the
   * enclosing PerstAccesser.
   */
  private static class Record extends Persistent {
    String strKey;
    
    Object value;
  }
  
  private static class Indices extends Persistent {
    Index<Record> strIndex;
  }
  
  public PerstAccesser(String dbfile, int pagePoolSize) {
    // The storage is then opened with a page pool of pagePoolSize MB, e.g. 64 becomes 67108864
    // bytes.
    this.perstDb = StorageFactory.getInstance().createStorage();
    
    // pagePoolSize以MB为单位
    this.perstDb.open(dbfile, pagePoolSize * 1024 * 1024);
    
    // getRoot returns null for a new file, so the index is created once and later opens reuse the
    // stored one.
    Indices root = (Indices) perstDb.getRoot();
    if (root == null) {
      root = new Indices();
      root.strIndex = this.perstDb.createIndex(String.class, true);
      this.perstDb.setRoot(root);
    }
    dbIndex = root.strIndex;
  }
  
  public boolean put(String key, Object value) {
    Record record = new Record();
    record.strKey = key;
    record.value = value;
    
    // 唯一索引中已存在该key时, 先移除旧记录再写入
    if (!dbIndex.put(new Key(record.strKey), record)) {
      // The old Record is removed and deallocated, then the new one is inserted and that insert's
      // result returned.
      Record removed = dbIndex.remove(new Key(key));
      removed.deallocate();
      return dbIndex.put(new Key(record.strKey), record);
    }
    
    return true;
  }
  
  public Object get(String key) {
    Record record = dbIndex.get(new Key(key));
    return record == null ? null : record.value;
  }
  
  public Object remove(String key) {
    // A missing key returns null without touching the index; an exception from remove is swallowed
    // and also yields null.
    if (!contains(key)) {
      return null;
    }

    Record record = null;
    try {
      record = dbIndex.remove(new Key(key));
    } catch (Exception e) {
    }
    if (record == null) {
      return null;
    }
    record.deallocate();
    // The value of the removed record is returned.
    return record.value;
  }
  
  public boolean contains(String key) {
    Record record = dbIndex.get(new Key(key));
    if (record != null) {
      return true;
    }
    return false;
  }
  
  public int getCount() {
    return dbIndex.size();
  }
  
  public void commit() {
    perstDb.commit();
  }
  
  public void deleteAll() {
    dbIndex.clear();
    perstDb.commit();
  }
  
  public void clearObjectCache() {
    perstDb.clearObjectCache();
  }
  
  public void close() {
    // Commits before closing so uncommitted puts and removes are saved.
    perstDb.commit();
    perstDb.close();
  }
}
