/*
 * Wraps a Berkeley DB JE environment as a store of serialized Java objects under string keys. The
 * constructors open an environment in an existing directory together with a class catalog
 * database. openDatabase opens named databases into a handle cache and registers a SerialBinding
 * per name, and useDatabase selects the current handle that put, get, delete, the traversals and
 * getCount operate on. Callers must therefore open, then use, then read or write, then close, as
 * main shows. Most methods do not throw: errors are caught, stored in lastException and reported
 * as false, null, zero or an empty result.
 */
package com.obdevel.dev.nosql;

import com.obdevel.dev.util.lang.WorkerInterface;
import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.CheckpointConfig;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.EnvironmentStats;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.PreloadConfig;
import com.sleepycat.je.StatsConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JAVA版Berkeley DB JE的KEY/VALUE实现。
 * 
 * <p>
 * <strong>不支持联合主键.</strong>
 * <p>
 */

public class JEAccesser {
  
  //记录最后执行操作后的异常.
  public Exception lastException;
  
  //JE环境句柄.
  private Environment environment;
  
  //数据库句柄缓存器.
  private Map<String, Database> dbCache = new HashMap<String, Database>();
  
  //当前使用的数据库句柄.
  private Database currentDatabase;
  
  //类名缓存库句柄
  private Database classCatalogDatabase;
  
  //数据实体缓存器
  private Map<String, EntryBinding<Object>> entryBindingCache = new HashMap<String, EntryBinding<Object>>();
  
  /**
   * 创建(打开)一个环境(实例).
   * 
   * @param envHome 环境目录.
   * @throws IOException 环境目录名称错误或不存在.
   */
  public JEAccesser(String envHome) throws Exception {
    // A default EnvironmentConfig does not allow creation, so this constructor only opens an
    // environment that already exists in the directory.
    EnvironmentConfig envConfig = new EnvironmentConfig();
    createEnvironment(envHome, envConfig);
  }
  
  /**
   * 创建(打开)一个环境(实例).
   * 
   * @param envHome 环境目录(必须已存在).
   * @param isCreateEnv 值为true表示环境不存在时则创建, 值为false表示环境不能是不存在的.
   * @throws Exception
   */
  public JEAccesser(String envHome, boolean isCreateEnv) throws Exception {
    EnvironmentConfig envConfig = new EnvironmentConfig();
    envConfig.setAllowCreate(isCreateEnv);
    createEnvironment(envHome, envConfig);
  }
  
  /**
   * 创建(打开)一个环境(实例).
   * 
   * @param envHome 环境目录.
   * @param envConfig 环境配置对象.
   * @throws Exception
   */
  public JEAccesser(String envHome, EnvironmentConfig envConfig) throws Exception {
    createEnvironment(envHome, envConfig);
  }
  
  /* 创建环境 */
  private void createEnvironment(String envHome, EnvironmentConfig envConfig) throws Exception {
    // Both checks throw IOException before any JE call, so a null, empty or non-directory path
    // never reaches the Environment constructor.
    if (envHome == null || "".equals(envHome)) {
      throw new IOException("Parameter envDir can not be empty.");
    }
    
    File home = new File(envHome);
    if (!home.isDirectory() || !home.exists()) {
      throw new IOException("Parameter [" + home + "] is not a directory, or does not exist.");
    }
    
    environment = new Environment(home, envConfig);
    
    // 开启一个保存类的数据库
    DatabaseConfig classDbConfig = new DatabaseConfig();
    // The class catalog database is always created if absent, whatever the environment's
    // allow-create setting; every SerialBinding made in openDatabase stores its class descriptions
    // here.
    classDbConfig.setAllowCreate(true);
    classCatalogDatabase = environment.openDatabase(null, "ClassCatalogDb", classDbConfig);
  }
  
  /**
   * 关闭并释放环境.
   * 
   * <p>
   * 注意: 不支持事务处理. 不进行运行中的日志文件清理.
   * <p>
   * 
   * @return 返回true表示关闭并释放环境成功, 返回false表示关闭并释放环境失败.
   */
  public boolean close() {
    return closeEnvironment(false);
  }
  
  /**
   * 关闭并释放环境.
   * 
   * <p>
   * 注意: 不支持事务处理.
   * <p>
   * 
   * @param cleanLog 是否进行运行中的日志文件清理.
   * @return 返回true表示关闭并释放环境成功, 返回false表示关闭并释放环境失败.
   */
  public boolean close(boolean cleanLog) {
    return closeEnvironment(cleanLog);
  }
  
  /* 关闭并释放环境 */
  private boolean closeEnvironment(boolean cleanLog) {
    // Returns true only when an open environment was closed without an exception; a second call
    // finds environment null and returns false.
    try {
      if (environment != null) {
        int result = 0;
        
        if (cleanLog == true) {
          // 在检查点前执行清理.
          boolean anyCleaned = false;
          while (true) {
            // cleanLog returns the number of log files cleaned in one pass, so it is called until
            // a pass cleans none; a forced checkpoint follows only if some pass cleaned files.
            result = environment.cleanLog();
            if (result <= 0) {
              break;
            } else {
              anyCleaned = true;
            }
          }
          if (anyCleaned) {
            CheckpointConfig force = new CheckpointConfig();
            force.setForce(true);
            // 强制检查点(safety)。
            environment.checkpoint(force);
          }
        }
        
        // 关闭所有数据库.
        closeDatabases();
        // 关闭环境.
        environment.close();
        environment = null;
        return true;
      }
    } catch (Exception e) {
      lastException = e;
    }
    
    // Reached only after an exception or when the environment was already closed.
    System.gc();
    return false;
  }
  
  /* 关闭所有数据库 */
  private void closeDatabases() {
    if (environment == null) {
      return;
    }
    
    try {
      // The sync flushes pending writes of all open databases before their handles are closed.
      environment.sync();
    } catch (Exception e) {
      lastException = e;
    }
    
    // The names come from the environment, but only those present in dbCache are closed;
    // closeCacheDatabase returns false for the rest.
    List<String> names = getDatabaseNames();
    for (String name : names) {
      closeCacheDatabase(name);
    }
    names.clear();
    
    try {
      currentDatabase.close();
    } catch (Exception e) {
      lastException = e;
    }
    
    try {
      classCatalogDatabase.close();
    } catch (Exception e) {
      lastException = e;
    }
    
    // After this the instance holds no database handles or bindings.
    dbCache.clear();
    entryBindingCache.clear();
    
    currentDatabase = null;
    classCatalogDatabase = null;
    
    // Once close has succeeded the caches are null, so openDatabase and useDatabase return false
    // on this instance.
    dbCache = null;
    entryBindingCache = null;
  }
  
  /**
   * 打开一个已存在的Berkeley DB实例, 必须在完成该方法的调用后才可以使用该Berkeley DB实例.
   * 
   * @param dbName 数据库名称.
   * @param valueClass 数据库值ValueObject的Class对象.
   * @return 返回true表示成功, 返回false表示失败.
   * 
   */
  public boolean openDatabase(String dbName, Class valueClass) {
    return openDatabase(dbName, valueClass, false);
  }
  
  /**
   * 创建(打开)一个Berkeley DB实例, 必须在完成该方法的调用后才可以使用该Berkeley DB实例.
   * 
   * @param dbName 数据库名称.
   * @param valueClass 数据库值ValueObject的Class对象.
   * @param isAllowCreate true表示该数据库不存在时可以创建, false表示该数据库不存在时不允许创建.
   * @return 返回true表示成功, 返回false表示失败.
   * 
   */
  public boolean openDatabase(String dbName, Class valueClass, boolean isAllowCreate) {
    // Only allow-create is set; every other database setting keeps its DatabaseConfig default.
    DatabaseConfig dbConfig = new DatabaseConfig();
    dbConfig.setAllowCreate(isAllowCreate);
    return openDatabase(dbName, valueClass, dbConfig);
  }
  
  /**
   * 创建(打开)一个Berkeley DB实例, 必须在完成该方法的调用后才可以使用该Berkeley DB实例.
   * 
   * @param dbName 数据库名称.
   * @param valueClass 数据库值ValueObject的Class对象.
   * @param dbConfig 数据库配置对象.
   * @return 返回true表示成功, 返回false表示失败.
   */
  public boolean openDatabase(String dbName, Class valueClass, DatabaseConfig dbConfig) {
    // A default PreloadConfig is passed, so each database opened through the shorter overloads is
    // also preloaded.
    return openDatabase(dbName, valueClass, dbConfig, new PreloadConfig());
  }
  
  /**
   * 创建(打开)一个Berkeley DB实例, 必须在完成该方法的调用后才可以使用该Berkeley DB实例.
   * 
   * @param dbName 数据库名称.
   * @param valueClass 数据库值ValueObject的Class对象.
   * @param dbConfig 数据库配置对象.
   * @param preloadconfig 数据库预存配置对象.
   * @return 返回true表示成功, 返回false表示失败.
   */
  public boolean openDatabase(String dbName, Class valueClass, DatabaseConfig dbConfig, PreloadConfig preloadconfig) {
    // After close the environment is null, and false is returned.
    if (dbName == null || valueClass == null || environment == null) {
      return false;
    }
    
    Database database = null;
    try {
      // If opening fails, e.g. for a missing database when allow-create is false, the handle stays
      // null and false is returned with the cause in lastException.
      database = environment.openDatabase(null, dbName, dbConfig);
    } catch (Exception e) {
      lastException = e;
    }
    
    if (database == null) {
      return false;
    } else {
      // Preload errors are recorded but do not fail the open.
      if (preloadconfig != null) {
        try {
          database.preload(preloadconfig);
        } catch (Exception e) {
          lastException = e;
        }
      }
      // Opening the same name again closes the cached handle, and the current database moves to
      // the new one.
      boolean isCurrent = isCurrentDatabase(dbName);
      closeCacheDatabase(dbName);
      dbCache.put(dbName, database);
      if (isCurrent) {
        currentDatabase = database;
      }
    }
    
    try {
      // The binding is keyed by database name and read by put, get and the traversals; a new
      // StoredClassCatalog over the shared catalog database is built for each open. Opening does
      // not make a database current; useDatabase must be called.
      entryBindingCache.put(
          dbName,
          new SerialBinding(new StoredClassCatalog(classCatalogDatabase), valueClass));
    } catch (Exception e) {
      lastException = e;
      return false;
    }
    
    return true;
  }
  
  /**
   * 判断dbName指定的数据库是否是当前正在使用的数据库.
   * 
   * @param dbName 数据库名称.
   * @return true表示是当前正在使用的数据库, false表示不是.
   */
  private boolean isCurrentDatabase(String dbName) {
    if (dbName == null || currentDatabase == null) {
      return false;
    }
    // A handle whose name cannot be read counts as not current.
    String dbNameCur = null;
    try {
      dbNameCur = currentDatabase.getDatabaseName();
    } catch (Exception e) {
      lastException = e;
    }
    if (dbNameCur == null || !dbName.equals(dbNameCur)) {
      return false;
    }
    return true;
  }
  
  /**
   * 判断db是否是一个打开的数据库句柄.
   * 
   * @param db 数据库句柄.
   * @return true表示是打开的数据库句柄, false表示不是.
   */
  private boolean isActive(Database db) {
    if (db == null) {
      return false;
    }
    try {
      // A closed handle throws from getDatabaseName, which is how liveness is detected here; the
      // probe's exception still overwrites lastException.
      db.getDatabaseName();
    } catch (Exception e) {
      lastException = e;
      return false;
    }
    return true;
  }
  
  /* 获取当前使用数据库的数据实体EntryBinding */
  private EntryBinding<Object> getEntryBinding() {
    // The binding is looked up by the current handle's name, so it is null for a name never
    // registered through openDatabase.
    if (isActive(currentDatabase) == false) {
      return null;
    }
    
    String dbName = null;
    try {
      dbName = currentDatabase.getDatabaseName();
    } catch (Exception e) {
      lastException = e;
    }
    if (dbName != null && entryBindingCache.containsKey(dbName)) {
      return entryBindingCache.get(dbName);
    } else {
      return null;
    }
  }
  
  /**
   * 获得环境中Berkeley DB所有的数据库名称名称.
   * 
   * @return 返回环境中Berkeley DB所有的数据库名称名称.
   */
  public List<String> getDatabaseNames() {
    List<String> names = new ArrayList<String>();
    if (environment == null) {
      return names;
    }
    
    try {
      // On an error the empty list created above is returned.
      names = environment.getDatabaseNames();
    } catch (Exception e) {
      lastException = e;
    }
    return names;
  }
  
  /**
   * 将已打开的数据库dbName切换为当前使用的数据库.
   * 
   * @param dbName 数据库名称.
   * @return 返回true表示成功, 返回false表示失败.
   */
  public boolean useDatabase(String dbName) {
    if (dbName == null || dbCache == null || !dbCache.containsKey(dbName)) {
      return false;
    }
    // The cached handle becomes current before the liveness check, so even a false result leaves
    // it current.
    currentDatabase = dbCache.get(dbName);
    if (!isActive(currentDatabase)) {
      return false;
    }
    return true;
  }
  
  /**
   * 判断当前环境中dbName指定的数据库是否存在.
   * 
   * @param dbName 数据库名称.
   * @return true表示存在, false表示不存在.
   */
  public boolean existDatabase(String dbName) {
    if (dbName == null || environment == null) {
      return false;
    }
    List<String> names = new ArrayList<String>();
    try {
      // Existence is checked against the environment's list, not the handle cache, so a database
      // that exists but was never opened still gives true.
      names = environment.getDatabaseNames();
    } catch (Exception e) {
      lastException = e;
    }
    if (names.contains(dbName)) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * 关闭一个在程序中开启的Berkeley DB实例.
   * 
   * @param dbName 数据库名称.
   * @return 返回true表示成功, 返回false表示失败.
   */
  public boolean closeCacheDatabase(String dbName) {
    // Returns false when the name is not cached or its handle is already closed, and in that case
    // the entry stays cached; a close error is recorded, yet the entry is removed and true
    // returned.
    if (dbName == null || !dbCache.containsKey(dbName)) {
      return false;
    }
    
    Database db = dbCache.get(dbName);
    if (!isActive(db)) {
      return false;
    }
    try {
      db.close();
    } catch (Exception e) {
      lastException = e;
    }
    dbCache.remove(dbName);
    return true;
  }
  
  /**
   * 删除dbName指定的数据库及其中的记录.
   * 
   * @param dbName 数据库名称.
   */
  public void removeDatabase(String dbName) {
    // Names not in the environment make this a silent no-op.
    if (dbName == null || existDatabase(dbName) == false) {
      return;
    }
    
    // Open handles on the name are closed before JE is asked to remove the database.
    if (isCurrentDatabase(dbName) == true) {
      if (isActive(currentDatabase)) {
        try {
          currentDatabase.close();
        } catch (Exception e) {
          lastException = e;
        }
      }
    }
    closeCacheDatabase(dbName);
    try {
      environment.removeDatabase(null, dbName);
      environment.sync();
    } catch (Exception e) {
      lastException = e;
    }
    
    // Dropping the binding means a later openDatabase with the same name registers a fresh one.
    entryBindingCache.remove(dbName);
  }
  
  /**
   * 将数据库名称oldName指定的数据库的名字修改为newName.
   * 
   * @param oldName 数据库的旧名字.
   * @param newName 数据库的新名字.
   */
  public void renameDatabase(String oldName, String newName) {
    // A null or blank new name, or an old name not in the environment, makes the call a no-op.
    if (oldName == null || existDatabase(oldName) == false || newName == null || "".equals(newName.trim())) {
      return;
    }
    
    DatabaseConfig dbConfig = null;
    boolean isCurrent = isCurrentDatabase(oldName);
    
    if (isCurrent == true) {
      if (isActive(currentDatabase)) {
        try {
          // The config is captured before closing so the renamed database can be reopened with the
          // same settings; when the database is not current, dbConfig stays null.
          dbConfig = currentDatabase.getConfig();
        } catch (Exception e) {
          lastException = e;
        }
        try {
          currentDatabase.close();
        } catch (Exception e) {
          lastException = e;
        }
      }
    }
    closeCacheDatabase(oldName);
    
    try {
      // If the rename fails, the method returns with the old handles already closed.
      environment.renameDatabase(null, oldName, newName);
      environment.sync();
    } catch (Exception e) {
      lastException = e;
      return;
    }
    
    // Only the current database is reopened under the new name, and its binding moves with it.
    if (isCurrent == true) {
      Database db = null;
      try {
        db = environment.openDatabase(null, newName, dbConfig);
      } catch (Exception e) {
        lastException = e;
      }
      if (db != null) {
        dbCache.put(newName, db);
        // The binding registered under the old name moves to the new name.
        entryBindingCache.put(newName, entryBindingCache.remove(oldName));
        currentDatabase = dbCache.get(newName);
      }
    }
  }
  
  /**
   * 同步环境中的所有打开的Berkeley DB实例到磁盘.
   */
  public void sync() {
    if (environment == null) {
      return;
    }
    try {
      // Flushes every database in the environment; after close this is a no-op.
      environment.sync();
    } catch (DatabaseException e) {
      lastException = e;
    }
  }
  
  /**
   * 往当前Berkeley DB实例中存入一条记录.(此方法和put方法等价)
   * 
   * @param key 键.
   * @param data 值的ValueObject.
   * @return 返回true表示成功, 返回false表示失败.
   */
  public boolean set(String key, Object data) {
    return put(key, data);
  }
  
  /**
   * 往当前Berkeley DB实例中存入一条记录.
   * 
   * @param key 键.
   * @param data 值的ValueObject.
   * @return 返回true表示成功, 返回false表示失败.
   */
  public boolean put(String key, Object data) {
    if (key == null || data == null || isActive(currentDatabase) == false) {
      return false;
    }
    
    DatabaseEntry theKey = new DatabaseEntry();
    // Keys are encoded with StringBinding, so a string written here is found again by get,
    // contains, touch and delete.
    StringBinding.stringToEntry(key, theKey);
    
    DatabaseEntry theData = new DatabaseEntry();
    // 当前Berkeley DB实例的EntryBinding.
    EntryBinding<Object> dataBinding = getEntryBinding();
    if (dataBinding == null) {
      return false;
    }
    try {
      // If serialization throws, e.g. for a value that is not Serializable, theData keeps null
      // data and the check below returns false.
      dataBinding.objectToEntry(data, theData);
    } catch (Exception e) {
      lastException = e;
    }
    if (theData.getData() == null) {
      return false;
    }
    
    OperationStatus status = null;
    try {
      status = currentDatabase.put(null, theKey, theData);
    } catch (Exception e) {
      lastException = e;
    }
    // Only OperationStatus.SUCCESS counts; an exception leaves status null and gives false.
    if (status != null && status == OperationStatus.SUCCESS) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * 根据key获取其在当前Berkeley DB实例中的记录值ValueObject.
   * 
   * @param key 键.
   * @return 返回键key的值ValueObject, 如果返回null值表示失败或不存在.
   */
  public Object get(String key) {
    if (key == null || isActive(currentDatabase) == false) {
      return null;
    }
    
    DatabaseEntry theKey = new DatabaseEntry();
    StringBinding.stringToEntry(key, theKey);
    
    DatabaseEntry theData = new DatabaseEntry();
    OperationStatus status = null;
    try {
      status = currentDatabase.get(null, theKey, theData, LockMode.DEFAULT);
    } catch (Exception e) {
      lastException = e;
    }
    // A zero-length stored value is treated the same as a missing key.
    if (status == null || status != OperationStatus.SUCCESS || theData.getSize() < 1) {
      return null;
    }
    
    EntryBinding<Object> dataBinding = getEntryBinding();
    if (dataBinding == null) {
      return null;
    }
    // Deserializes through the current database's SerialBinding and the shared class catalog.
    return dataBinding.entryToObject(theData);
  }
  
  /**
   * 判断当前库中是否存在指定的key记录.
   * 
   * @param key 要判断的key.
   * @return true表示存在, false表示不存在.
   */
  public boolean contains(String key) {
    // Performs the same read as get without deserializing, so a record is present only on SUCCESS
    // with non-empty data.
    if (key == null || isActive(currentDatabase) == false) {
      return false;
    }
    
    DatabaseEntry theKey = new DatabaseEntry();
    StringBinding.stringToEntry(key, theKey);
    
    DatabaseEntry theData = new DatabaseEntry();
    OperationStatus status = null;
    try {
      status = currentDatabase.get(null, theKey, theData, LockMode.DEFAULT);
    } catch (Exception e) {
      lastException = e;
    }
    
    if (status == null || status != OperationStatus.SUCCESS || theData.getSize() < 1) {
      return false;
    }
    
    return true;
  }
  
  /**
   * 对指定的key进行一次记录获取, 检测该key是否存在.
   * 
   * @param key 要触动的key.
   * @return 返回true表示操作成功并且key存在, 返回false表示操作失败或key不存在.
   */
  public boolean touch(String key) {
    // Gives exactly the same results as contains, by the same read and the same checks.
    if (key == null || isActive(currentDatabase) == false) {
      return false;
    }
    
    DatabaseEntry theKey = new DatabaseEntry();
    StringBinding.stringToEntry(key, theKey);
    DatabaseEntry theData = new DatabaseEntry();
    OperationStatus status = null;
    try {
      status = currentDatabase.get(null, theKey, theData, LockMode.DEFAULT);
    } catch (Exception e) {
      lastException = e;
    }
    if (status == null || status != OperationStatus.SUCCESS || theData.getSize() < 1) {
      return false;
    }
    return true;
  }
  
  /**
   * 根据key删除数据库中的一条记录.
   * 
   * @param key 要删除记录的key.
   * @return 返回true表示成功, 返回false表示失败或不存在.
   */
  public boolean delete(String key) {
    if (key == null || isActive(currentDatabase) == false) {
      return false;
    }
    
    DatabaseEntry theKey = new DatabaseEntry();
    StringBinding.stringToEntry(key, theKey);
    OperationStatus status = null;
    try {
      status = currentDatabase.delete(null, theKey);
    } catch (Exception e) {
      lastException = e;
    }
    // A missing key and a failed delete both give false; only the failure sets lastException.
    if (status == null || status != OperationStatus.SUCCESS) {
      return false;
    }
    return true;
  }
  
  /**
   * 根据数据库名删除其中所有的数据.
   * 
   * @param dbName 数据库名称.
   * @return 返回已删除的记录条数.
   */
  public long deleteAll(String dbName) {
    // Works on any cached database, not only the current one, and returns 0 for names not opened
    // through openDatabase or whose handle is closed.
    if (dbName == null || !dbCache.containsKey(dbName)) {
      return 0;
    }
    
    boolean isCurrentDb = isCurrentDatabase(dbName);
    Database db = dbCache.get(dbName);
    
    if (!isActive(db)) {
      return 0;
    }
    
    DatabaseConfig dbConfig = null;
    try {
      // The config is read before closing so the truncated database reopens with the same
      // settings.
      dbConfig = db.getConfig();
    } catch (Exception e) {
      lastException = e;
    }
    closeCacheDatabase(dbName);
    long delCount = 0;
    try {
      // The handle was closed first; passing true makes truncateDatabase return the number of
      // records removed.
      delCount = environment.truncateDatabase(null, dbName, true);
    } catch (Exception e) {
      lastException = e;
    }
    
    try {
      db = environment.openDatabase(null, dbName, dbConfig);
    } catch (Exception e) {
      lastException = e;
    }
    dbCache.put(dbName, db);
    // The reopened handle replaces the current one only if this database was current before.
    if (isCurrentDb == true) {
      currentDatabase = dbCache.get(dbName);
    }
    return delCount;
  }
  
  /**
   * 回溯当前数据库中的所有key.
   * 
   * @param worker worker回调接口.
   * @param topNum 表示要回溯的key的最大数量.
   */
  public void traversingAllKeys(WorkerInterface worker, int topNum) {
    if (worker == null || isActive(currentDatabase) == false) {
      return;
    }
    
    Cursor cursor = null;
    try {
      cursor = currentDatabase.openCursor(null, null);
    } catch (DatabaseException e) {
      lastException = e;
    }
    if (cursor == null) {
      return;
    }
    
    // Keys are passed to the worker in batches of 50000 after they are read, e.g. topNum 120000 on
    // a large database gives batches of 50000 at 50000 and 100000 keys, then the remaining 20000
    // after the loop.
    int bufferSize = 50000;
    List<DatabaseEntry> buffer = new ArrayList<DatabaseEntry>();
    
    int count = 0;
    DatabaseEntry theKey = new DatabaseEntry();
    DatabaseEntry theData = new DatabaseEntry();
    
    try {
      // count is tested before getNext, so at most topNum records are read and a topNum of zero or
      // less reads none; theData is reused because only keys are kept.
      while (count < topNum && cursor.getNext(theKey, theData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
        buffer.add(theKey);
        // 游标会覆写传入的实体, 每个缓存的key需要独立的实体
        theKey = new DatabaseEntry();
        if (buffer.size() >= bufferSize) {
          for (DatabaseEntry key : buffer) {
            worker.work(StringBinding.entryToString(key));
          }
          buffer.clear();
        }
        count++;
      }
      for (DatabaseEntry key : buffer) {
        worker.work(StringBinding.entryToString(key));
      }
      buffer.clear();
    } catch (Exception e) {
      // An exception ends the scan, and keys still in the buffer are dropped without reaching the
      // worker.
      lastException = e;
    }
    
    buffer.clear();
    buffer = null;
    
    // The cursor is closed even after a failed scan.
    if (cursor != null) {
      try {
        cursor.close();
      } catch (DatabaseException e) {
        lastException = e;
      }
    }
  }
  
  /**
   * 回溯当前数据库中的所有key和value.
   * 
   * @param worker worker回调接口.
   * @param topNum 表示要回溯的键值对的最大数量.
   * @return 返回已经回溯成功的条数.
   */
  public int traversingAllRecords(WorkerInterface worker, int topNum) {
    if (worker == null || isActive(currentDatabase) == false) {
      return 0;
    }
    
    Cursor cursor = null;
    try {
      cursor = currentDatabase.openCursor(null, null);
    } catch (DatabaseException e) {
      lastException = e;
    }
    if (cursor == null) {
      return 0;
    }
    
    int count = 0;
    
    EntryBinding<Object> dataBinding = getEntryBinding();
    DatabaseEntry theKey = new DatabaseEntry();
    DatabaseEntry theData = new DatabaseEntry();
    
    try {
      while (count < topNum && cursor.getNext(theKey, theData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
        String keyName = StringBinding.entryToString(theKey);
        // Each value is deserialized with the current database's binding before the worker sees
        // it.
        Object keyValue = dataBinding.entryToObject(theData);
        worker.work(keyName, keyValue);
        count++;
      }
    } catch (Exception e) {
      lastException = e;
    }
    
    if (cursor != null) {
      try {
        cursor.close();
      } catch (DatabaseException e) {
        lastException = e;
      }
    }
    // count rises only after a worker call returns, so after a failure mid-scan it is the number
    // of records handled before it.
    return count;
  }
  
  /**
   * 根据游标起始位置offset依次取出takeCount条记录.
   * 
   * @param offset 游标起始位置.
   * @param takeCount 取出数量.
   * @return 返回所有游标范围内的有序表.(不支持重复值)
   */
  public LinkedHashMap<String, Object> getMore(int offset, int takeCount) {
    LinkedHashMap<String, Object> all = new LinkedHashMap<String, Object>();
    if (isActive(currentDatabase) == false) {
      return all;
    }
    
    Cursor cursor = null;
    try {
      cursor = currentDatabase.openCursor(null, null);
    } catch (DatabaseException e) {
      lastException = e;
    }
    
    if (cursor == null) {
      return all;
    }
    
    // Negative arguments become 0, and a takeCount of 0 means no limit, so every record after
    // offset is returned.
    offset = offset < 0 ? 0 : offset;
    takeCount = takeCount < 0 ? 0 : takeCount;
    
    int totalCount = 0;
    int needCount = 0;
    
    EntryBinding<Object> dataBinding = getEntryBinding();
    DatabaseEntry theKey = new DatabaseEntry();
    DatabaseEntry theData = new DatabaseEntry();
    
    try {
      while (cursor.getNext(theKey, theData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
        totalCount++;
        // The first offset records are skipped, e.g. offset 10 and takeCount 5 return the 11th to
        // 15th records in cursor order.
        if (totalCount > offset) {
          String keyName = StringBinding.entryToString(theKey);
          Object keyValue = dataBinding.entryToObject(theData);
          // LinkedHashMap keeps cursor order; a repeated key would replace its earlier entry.
          all.put(keyName, keyValue);
          needCount++;
          if (takeCount > 0 && needCount >= takeCount) {
            break;
          }
        }
      }
    } catch (Exception e) {
      lastException = e;
    }
    
    if (cursor != null) {
      try {
        cursor.close();
      } catch (DatabaseException e) {
        lastException = e;
      }
    }
    return all;
  }
  
  /**
   * 获取当前库中记录的总个数.
   * 
   * @return 总个数.
   */
  public long getCount() {
    if (isActive(currentDatabase) == false) {
      return 0;
    }
    try {
      // Returns 0 both for an empty database and when counting fails.
      return currentDatabase.count();
    } catch (Exception e) {
      lastException = e;
      return 0;
    }
  }
  
  /**
   * 获取JE中的静态状态信息.
   * 
   * @param itemName 项目名.
   * @return JE中的静态状态信息Map.
   */
  public Map<String, Object> stats(String itemName) {
    Map<String, Object> resultSet = new HashMap<String, Object>();
    if (environment == null) {
      return resultSet;
    }
    
    EnvironmentStats envStats = null;
    try {
      envStats = environment.getStats(new StatsConfig());
    } catch (Exception e) {
      lastException = e;
    } finally {
      // The return inside finally ends the method with an empty map whenever statistics could not
      // be read.
      if (envStats == null) {
        return resultSet;
      }
    }
    
    resultSet.put("NEvictPasses", envStats.getNEvictPasses());
    resultSet.put("NBINsStripped", envStats.getNBINsStripped());
    resultSet.put("NNodesExplicitlyEvicted", envStats.getNNodesExplicitlyEvicted());
    resultSet.put("BufferBytes", envStats.getBufferBytes());
    resultSet.put("NLogBuffers", envStats.getNLogBuffers());
    resultSet.put("TotalLogSize", envStats.getTotalLogSize());
    resultSet.put("CacheTotalBytes", envStats.getCacheTotalBytes());
    resultSet.put("SharedCacheTotalBytes", envStats.getSharedCacheTotalBytes());
    resultSet.put("NCacheMiss", envStats.getNCacheMiss());
    resultSet.put("AdminBytes", envStats.getAdminBytes());
    resultSet.put("LockBytes", envStats.getLockBytes());
    
    // ItemCount covers only the current database and is 0 when none is active.
    resultSet.put("ItemCount", getCount());
    
    Runtime runtime = Runtime.getRuntime();
    // Heap figures come from Runtime and are in bytes.
    resultSet.put("JVMFreeMemory", runtime.freeMemory());
    resultSet.put("JVMMaxMemory", runtime.maxMemory());
    resultSet.put("JVMTotalMemory", runtime.totalMemory());
    return resultSet;
  }
  
  /**
   * 测试.
   * 
   * @param args
   */
  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    // The directory must already exist; true only lets JE create the environment files in it.
    JEAccesser jea = new JEAccesser("D:\\data\\test_je", true);
    // Map.class is the binding's base class; the HashMap put below is serialized through the class
    // catalog.
    jea.openDatabase("testDb", Map.class, true);
    jea.useDatabase("testDb");
    
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("bookName", "红楼梦");
    map.put("author", "张三");
    
    jea.put("123", map);
    Map<String, Object> record = (Map<String, Object>) jea.get("123");
    System.out.println(record);
    
    jea.close();
  }
}
