/*
 * Keeps a key-value store in one database table on the given route, with one row per key holding
 * its serialized value and creation or modification times. The constructor creates the table if it
 * is absent, so an instance is usable as soon as it is built, and instances with the same table
 * name and route share the same rows. Keys are written through keySerializer and bytesToUtf8 and
 * read back through utf8ToBytes, while values go through valueSerializer and Base64 both ways.
 * Writes and the key scan, clear and close run in their own new transaction. Every failure passes
 * through throwException, which marks that transaction for rollback, counts an error in the shared
 * stats and wraps the cause.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TXHandle;
import kd.mpscmm.msplan.business.framework.mlcache.SecondaryStorage;
import kd.mpscmm.msplan.business.framework.mlcache.Serializer;
import kd.mpscmm.msplan.business.framework.mlcache.StorageStats;
import kd.mpscmm.msplan.mservice.framework.utils.ByteStringConverter;
import kd.mpscmm.msplan.mservice.framework.utils.DBUtil;
import kd.mpscmm.msplan.mservice.framework.utils.TXUtil;

/**
 * 数据库存储后端实现
 * <p>
 * 将数据持久化到数据库表
 * </p>
 */
public class DatabaseStorage<K, V> implements SecondaryStorage<K, V> {
    
    /** 主键列 */
    private static final String ID = "FID";
    /** 数据列 */
    private static final String DATA = "FDATA";

    /** 创建时间列 */
    private static final String CREATE_TIME = "FCREATETIME";
    /** 修改时间列 */
    private static final String MODIFY_TIME = "FMODIFYTIME";

    /** 键序列化器 */
    private final Serializer<K> keySerializer;
    /** 值序列化器 */
    private final Serializer<V> valueSerializer;
    /** 表名 */
    private final String tableName;
    /** routeKey */
    private final String routeKey;
    /** 统计信息 */
    private final StorageStats stats;
    
    /**
     * 构造函数
     *
     * @param keySerializer 键序列化器
     * @param valueSerializer 值序列化器
     * @param tableName 表名
     */
    public DatabaseStorage(Serializer<K> keySerializer, Serializer<V> valueSerializer, String tableName) {
        // Defaults the route key to "scm", so tables built with this constructor live on that
        // route.
        this(keySerializer, valueSerializer, tableName, "scm");
    }
    
    /**
     * 构造函数
     *
     * @param keySerializer 键序列化器
     * @param valueSerializer 值序列化器
     * @param tableName 表名
     * @param routeKey routeKey
     */
    public DatabaseStorage(Serializer<K> keySerializer, Serializer<V> valueSerializer, String tableName, String routeKey) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        // The name is upper-cased once so that the existence checks in createTable and close and
        // every statement use the same spelling. The fixed locale keeps the result independent of
        // the JVM default locale, which would otherwise change how letters such as 'i' are
        // converted.
        this.tableName = tableName.toUpperCase(Locale.ENGLISH);
        this.routeKey = routeKey;
        this.stats = new StorageStats();
        
        try {
            // Creation runs on every construction. The existence guard makes repeated construction
            // harmless and leaves an existing table and its rows untouched.
            createTable();
        } catch (Exception e) {
            // No transaction exists here, so null is passed and only the error count and wrapping
            // apply.
            throw throwException(null, "Failed to create database storage", e);
        }
    }
    
    /**
     * 创建表
     * <p>
     * 如果表不存在，则创建表；如果表已存在，则不创建
     * </p>
     */
    private void createTable() {
        StringBuilder sql = new StringBuilder();
        // The table name is concatenated into the SQL rather than bound as a parameter, so it must
        // be a plain identifier.
        sql.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(tableName).append("') ");
        sql.append("CREATE TABLE ").append(tableName).append("(\n");
        sql.append(getFieldSql()).append(')');
        DBUtil.execute(new DBRoute(routeKey), sql.toString());
    }

    /**
     * 获取字段SQL
     * <p>
     * 构造创建表的字段定义SQL语句
     * </p>
     *
     * @return 字段定义SQL
     */
    private String getFieldSql() {
        StringBuilder sql = new StringBuilder();
        // FID is the primary key, so each serialized key maps to at most one row, and put and
        // putAll depend on this to choose between update and insert.
        sql.append(ID).append(" NVARCHAR(255) DEFAULT ' ' NOT NULL PRIMARY KEY")
           .append(", ").append(DATA).append(" NCLOB")
           .append(", ").append(CREATE_TIME).append(" DATETIME")
           .append(", ").append(MODIFY_TIME).append(" DATETIME");
        return sql.toString();
    }
    
    @Override
    public V get(K key) {
        long startTime = System.nanoTime();
        try {
            // The key is the primary key, so at most one row can match and only the first is read.
            String sql = String.format("SELECT %s FROM %s WHERE %s = ?", DATA, tableName, ID);
            String keyStr = ByteStringConverter.bytesToUtf8(keySerializer.serialize(key));
            Object[] params = new Object[]{keyStr};
            V value = null;
            try (DataSet set = DBUtil.queryDataSet(getClass().getSimpleName(), new DBRoute(routeKey), sql, params)) {
                if (set.hasNext()) {
                    Row row = set.next();
                    // The column holds Base64 text written by put or putAll, so it is decoded back
                    // to bytes before deserializing.
                    value = valueSerializer.deserialize(ByteStringConverter.base64ToBytes(row.getString(DATA)));
                }
            }

            // A read counts as a hit only when a value was found, so a missing key is recorded as
            // a miss and returns null.
            stats.recordRead(System.nanoTime() - startTime, value != null);
            return value;
        } catch (Exception e) {
            throw throwException(null, "Failed to get from database", e);
        }
    }
    
    @Override
    public void put(K key, V value) {
        long startTime = System.nanoTime();
        // The write runs in a new transaction of its own, so a failure rolls back only this put
        // and not the caller's surrounding work.
        try (TXHandle tx = TXUtil.requiresNew("DatabaseStorage_put:" + tableName + ":" + routeKey)) {
            try {
                String sql = String.format("SELECT 1 FROM %s WHERE %s = ?", tableName, ID);
                String keyStr = ByteStringConverter.bytesToUtf8(keySerializer.serialize(key));
                String dataStr = ByteStringConverter.bytesToBase64(valueSerializer.serialize(value));
                Object[] params = new Object[]{keyStr};
                boolean isUpdate = false;
                try (DataSet checkset = DBUtil.queryDataSet(getClass().getSimpleName(), new DBRoute(routeKey), sql, params)) {
                    if (checkset.hasNext()) {
                        isUpdate = true;
                    }
                }

                // An existing row keeps its creation time and gets a new modification time, while
                // a new row gets only a creation time.
                if (isUpdate) {
                    sql = String.format("UPDATE %s SET %s = ?, %s = ? WHERE %s = ?", tableName, DATA, MODIFY_TIME, ID);
                    params = new Object[]{dataStr, new Date(), keyStr};
                    DBUtil.execute(new DBRoute(routeKey), sql, params);
                } else {
                    sql = String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)", tableName, ID, DATA, CREATE_TIME);
                    params = new Object[]{keyStr, dataStr, new Date()};
                    try {
                        DBUtil.execute(new DBRoute(routeKey), sql, params);
                    } catch (Exception insertEx) {
                        // Another writer may have inserted the same key after the check above, so
                        // the primary key rejects this insert. The row is then there and is
                        // updated instead; any other failure is rethrown.
                        sql = String.format("SELECT 1 FROM %s WHERE %s = ?", tableName, ID);
                        try (DataSet recheckset = DBUtil.queryDataSet(getClass().getSimpleName(), new DBRoute(routeKey), sql, new Object[]{keyStr})) {
                            if (!recheckset.hasNext()) {
                                // Rethrows the original insert failure when the row is still
                                // absent, because then the failure was not a duplicate key.
                                throw insertEx;
                            }
                        }
                        sql = String.format("UPDATE %s SET %s = ?, %s = ? WHERE %s = ?", tableName, DATA, MODIFY_TIME, ID);
                        DBUtil.execute(new DBRoute(routeKey), sql, new Object[]{dataStr, new Date(), keyStr});
                    }
                }
                // Recorded only after the insert or update succeeds, and failures are counted as
                // errors instead.
                stats.recordWrite(System.nanoTime() - startTime);
            } catch (Exception ex) {
                throw throwException(tx, "Failed to put to database", ex);
            }
        }
    }
    
    @Override
    public void remove(K key) {
        try {
            // Deleting a key that has no row is not an error, because the statement simply affects
            // no rows.
            String sql = String.format("DELETE FROM %s WHERE %s = ?", tableName, ID);
            String keyStr = ByteStringConverter.bytesToUtf8(keySerializer.serialize(key));
            Object[] params = new Object[]{keyStr};
            DBUtil.execute(new DBRoute(routeKey), sql, params);
        } catch (Exception e) {
            throw throwException(null, "Failed to remove from database", e);
        }
    }
    
    @Override
    public Map<K, V> getAll(Collection<K> keys) {
        Map<K, V> result = new HashMap<>(keys.size());
        // Returns before building SQL, so an empty collection issues no query and records no
        // statistics.
        if (keys.isEmpty()) {
            return result;
        }

        long startTime = System.nanoTime();
        try {
            SqlBuilder querySql = new SqlBuilder();
            List<Object> keyList = new ArrayList<>(keys.size());
            for (K key : keys) {
                // Keys are serialized exactly as put writes them, so the IN list matches the
                // stored FID values, and duplicate keys in the collection produce duplicate list
                // entries.
                keyList.add(ByteStringConverter.bytesToUtf8(keySerializer.serialize(key)));
            }
            querySql.append("SELECT ").append(ID).append(", ").append(DATA).append(" FROM ").append(tableName)
                    .append(" WHERE ").appendIn(ID, keyList);
            try (DataSet set = DBUtil.queryDataSet(getClass().getSimpleName(), new DBRoute(routeKey), querySql)) {
                while (set.hasNext()) {
                    Row row = set.next();
                    // Result keys are rebuilt from the stored FID text rather than taken from the
                    // argument, so lookups in the returned map rely on K's equals and hashCode.
                    K key = keySerializer.deserialize(ByteStringConverter.utf8ToBytes(row.getString(ID)));
                    V value = valueSerializer.deserialize(ByteStringConverter.base64ToBytes(row.getString(DATA)));
                    result.put(key, value);
                }
            }

            // Keys with no row are simply absent from the map, and the whole batch counts as one
            // hit if any key was found.
            stats.recordRead(System.nanoTime() - startTime, !result.isEmpty());
            return result;
        } catch (Exception e) {
            throw throwException(null, "Failed to batch get from database", e);
        }
    }
    
    @Override
    public void putAll(Map<K, V> data) {
        if (data.isEmpty()) {
            return;
        }

        long startTime = System.nanoTime();
        try (TXHandle tx = TXUtil.requiresNew("DatabaseStorage_put:" + tableName + ":" + routeKey)) {
            try {
                // Works on a copy because found keys are removed from it below, which leaves the
                // caller's map unchanged.
                data = new HashMap<>(data);
                SqlBuilder querySql = new SqlBuilder();
                List<Object> keyList = new ArrayList<>(data.size());
                for (K key : data.keySet()) {
                    keyList.add(ByteStringConverter.bytesToUtf8(keySerializer.serialize(key)));
                }
                // One IN query finds which keys already have rows, so the batch is split into
                // updates and inserts without a query per key.
                querySql.append("SELECT ").append(ID).append(" FROM ").append(tableName)
                        .append(" WHERE ").appendIn(ID, keyList);
                Map<K, V> updateDatas = new HashMap<>();
                try (DataSet set = DBUtil.queryDataSet(getClass().getSimpleName(), new DBRoute(routeKey), querySql)) {
                    while (set.hasNext()) {
                        Row row = set.next();
                        K key = keySerializer.deserialize(ByteStringConverter.utf8ToBytes(row.getString(ID)));
                        // Moving each found key out of the copy leaves only new keys in data, so
                        // with data {a, b, c} and only b stored, b is updated and a and c are
                        // inserted.
                        V value = data.remove(key);
                        if (value != null) {
                            updateDatas.put(key, value);
                        }
                    }
                }

                // One timestamp is shared by every row written in this batch.
                Date nowDate = new Date();
                if (!updateDatas.isEmpty()) {
                    String sql = String.format("UPDATE %s SET %s = ?, %s = ? WHERE %s = ?", tableName, DATA, MODIFY_TIME, ID);
                    List<Object[]> batchParams = new ArrayList<>(updateDatas.size());
                    for (Map.Entry<K, V> entry : updateDatas.entrySet()) {
                        String keyStr = ByteStringConverter.bytesToUtf8(keySerializer.serialize(entry.getKey()));
                        String dataStr = ByteStringConverter.bytesToBase64(valueSerializer.serialize(entry.getValue()));
                        Object[] updateParams = new Object[]{dataStr, nowDate, keyStr};
                        batchParams.add(updateParams);
                    }

                    // The batch of updates runs before the batch of inserts, and both run inside
                    // the same new transaction, so a failure in either rolls back both.
                    DBUtil.executeBatch(new DBRoute(routeKey), sql, batchParams);
                }

                if (!data.isEmpty()) {
                    String sql = String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)", tableName, ID, DATA, CREATE_TIME);
                    List<Object[]> batchParams = new ArrayList<>(data.size());
                    for (Map.Entry<K, V> entry : data.entrySet()) {
                        String keyStr = ByteStringConverter.bytesToUtf8(keySerializer.serialize(entry.getKey()));
                        String dataStr = ByteStringConverter.bytesToBase64(valueSerializer.serialize(entry.getValue()));
                        Object[] insertParams = new Object[]{keyStr, dataStr, nowDate};
                        batchParams.add(insertParams);
                    }

                    DBUtil.executeBatch(new DBRoute(routeKey), sql, batchParams);
                }
                stats.recordWrite(System.nanoTime() - startTime);
            } catch (Exception ex) {
                throw throwException(tx, "Failed to batch put to database", ex);
            }
        }
    }
    
    @Override
    public List<K> getKeys() {
        // A null prefix means no filter, so every stored key is returned.
        return getKeysWithPrefix(null);
    }
    
    @Override
    public List<K> getKeysWithPrefix(String prefix) {
        long startTime = System.nanoTime();
        try (TXHandle tx = TXUtil.requiresNew("DatabaseStorage_put:" + tableName + ":" + routeKey)) {
            try {
                List<K> keys = new ArrayList<>(16);
                SqlBuilder querySql = new SqlBuilder();
                // Reads every FID in the table, and the prefix is applied afterwards in Java
                // rather than in SQL.
                querySql.append("SELECT ").append(ID).append(" FROM ").append(tableName);
                try (DataSet set = DBUtil.queryDataSet(getClass().getSimpleName(), new DBRoute(routeKey), querySql)) {
                    while (set.hasNext()) {
                        Row row = set.next();
                        K key = keySerializer.deserialize(ByteStringConverter.utf8ToBytes(row.getString(ID)));
                        // Matching uses the deserialized key's toString, not the stored text, so a
                        // key whose toString is "abc" matches prefix "ab".
                        if (prefix == null || key.toString().startsWith(prefix)) {
                            keys.add(key);
                        }
                    }
                }

                stats.recordRead(System.nanoTime() - startTime, !keys.isEmpty());
                return keys;
            } catch (Exception ex) {
                throw throwException(tx, "Failed to get keys from database", ex);
            }
        }
    }
    
    /**
     * Returns the live counters object that every operation updates, not a snapshot.
     */
    public StorageStats getStats() {
        return stats;
    }
    
    @Override
    public boolean isEmpty() {
        try {
            // TOP 1 limits the check to a single row, so its cost does not grow with table size.
            String sql = String.format("SELECT TOP 1 %s FROM %s ", ID, tableName);
            boolean isEmpty = true;
            try (DataSet checkset = DBUtil.queryDataSet(getClass().getSimpleName(), new DBRoute(routeKey), sql)) {
                if (checkset.hasNext()) {
                    isEmpty = false;
                }
            }

            return isEmpty;
        } catch (Exception e) {
            throw throwException(null, "Failed to check database", e);
        }
    }
    
    @Override
    public void clear() {
        try (TXHandle tx = TXUtil.requiresNew("DatabaseStorage_put:" + tableName + ":" + routeKey)) {
            try {
                // Removes every row but keeps the table, unlike close.
                String sql = String.format("DELETE FROM %s", tableName);
                DBUtil.execute(new DBRoute(routeKey), sql);
            } catch (Exception ex) {
                throw throwException(tx, "Failed to clear database", ex);
            }
        }
    }
    
    @Override
    public void close() {
        try (TXHandle tx = TXUtil.requiresNew("DatabaseStorage_put:" + tableName + ":" + routeKey)) {
            try {
                // 表存在时删除表
                String dropSql = String.format("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') DROP TABLE %s",
                        tableName, tableName);
                DBUtil.execute(new DBRoute(routeKey), dropSql);
            } catch (Exception ex) {
                throw throwException(tx, "Failed to close database", ex);
            }
        }
    }

    /**
     * 标记事务回滚、记录错误并构造运行时异常
     *
     * @param tx 事务句柄
     * @param message 异常消息
     * @param e 异常对象
     * @return 运行时异常
     */
    private RuntimeException throwException(TXHandle tx, String message, Exception e) {
        // Only operations that opened a transaction pass a handle, and marking it for rollback
        // here makes the try-with-resources close undo that transaction's work.
        if (tx != null) {
            tx.markRollback();
        }
        stats.recordError();
        // Returned rather than thrown so that callers can write "throw throwException(...)", which
        // lets the compiler see that the method ends there.
        return new RuntimeException(message, e);
    }

}
