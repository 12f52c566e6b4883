/*
 * Stores cache entries as fields of one distributed hash, named by typePrefix, in the given
 * region, turning keys and values into bytes with the two serializers. Every operation opens its
 * own CacheService from CacheServiceFactory inside try-with-resources, so no connection is held
 * between calls. Reads and writes record their elapsed nanoseconds in stats. Any exception,
 * including one from a serializer, is counted as an error and rethrown wrapped in a
 * RuntimeException. Instances built with the same region and type read and write the same hash, so
 * clear or close on one empties it for all of them.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.business.framework.mlcache.SecondaryStorage;
import kd.mpscmm.msplan.business.framework.mlcache.Serializer;
import kd.mpscmm.msplan.business.framework.mlcache.StorageStats;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;
import kd.mpscmm.msplan.mservice.framework.utils.ByteStringConverter;

public class DistributeCacheStorage<K, V> implements SecondaryStorage<K, V> {
    private final Serializer<K> keySerializer;
    private final Serializer<V> valueSerializer;
    private final StorageStats stats;
    private final String region;
    private final int timeoutSeconds;
    private final String typePrefix;

    // 构造函数
    public DistributeCacheStorage(Serializer<K> keySerializer, Serializer<V> valueSerializer, String region, String type) {
        // Without an explicit timeout, entries are written with 3600 seconds, which is passed to
        // every hset and hmset.
        this(keySerializer, valueSerializer, region, type, 3600);
    }

    public DistributeCacheStorage(Serializer<K> keySerializer, Serializer<V> valueSerializer, String region, String type, int timeoutSeconds) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.stats = new StorageStats();
        this.region = region;
        this.timeoutSeconds = timeoutSeconds;
        typePrefix = "msplan_mulcache_distributecachestorage_" + type;
    }

    @Override
    public V get(K key) {
        long startTime = System.nanoTime();

        try {
            // 从缓存中读取数据
            try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                byte[] keyBytes = keySerializer.serialize(key);
                byte[] valueBytes = cacheService.hget(typePrefix, keyBytes);
                // A null byte array is a miss and gives null without calling the value serializer;
                // the flag passed to recordRead is whether a value came back.
                V value = valueBytes == null ? null : valueSerializer.deserialize(valueBytes);
                stats.recordRead(System.nanoTime() - startTime, value != null);
                return value;
            }
        } catch (Exception e) {
            // throwException counts the error and returns the wrapped exception, so this throw
            // ends the method; a failure in serialization or in recordRead is caught and wrapped
            // the same way.
            throw throwException("Failed to get from cache", e);
        }
    }

    @Override
    public void put(K key, V value) {
        long startTime = System.nanoTime();

        try {
            try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                byte[] keyBytes = keySerializer.serialize(key);
                byte[] valueBytes = valueSerializer.serialize(value);
                cacheService.hset(typePrefix, keyBytes, valueBytes, timeoutSeconds);
                stats.recordWrite(System.nanoTime() - startTime);
            }
        } catch (Exception e) {
            throw throwException("Failed to put into cache", e);
        }
    }

    @Override
    public void remove(K key) {
        try {
            try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                byte[] keyBytes = keySerializer.serialize(key);
                // remove takes field names as strings, so the serialized key is turned into UTF-8
                // text here, the conversion getKeysWithPrefix reverses; no timing is recorded for
                // removal.
                cacheService.remove(typePrefix, new String[]{ByteStringConverter.bytesToUtf8(keyBytes)});
            }
        } catch (Exception e) {
            throw throwException("Failed to remove from cache", e);
        }
    }

    @Override
    public Map<K, V> getAll(Collection<K> keys) {
        Map<K, V> result = new HashMap<>(keys.size());

        // An empty collection returns the empty map without opening a CacheService or touching
        // stats.
        if (keys.isEmpty()) {
            return result;
        }
        long startTime = System.nanoTime();
        try {
            // 批量读取
            List<K> keysList = new ArrayList<>(keys);
            // The loop below reads values.get(i) as the value of keysList.get(i), so the hmget
            // reply must hold one entry per requested key in request order.
            List<byte[]> keyBytes = new ArrayList<>(keysList.size());
            for (K key : keysList) {
                keyBytes.add(keySerializer.serialize(key));
            }
            List<byte[]> values;
            try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                values = cacheService.hmget(typePrefix, keyBytes.toArray(new byte[0][]));
            }

            if (values != null) {
                // 处理结果
                for (int i = 0; i < keysList.size(); i++) {
                    byte[] valueBytes = values.get(i);
                    K key = keysList.get(i);
                    V value = valueBytes == null ? null : valueSerializer.deserialize(valueBytes);
                    // Keys with no stored value are left out, as the other storages do.
                    if (value != null) {
                        result.put(key, value);
                    }
                }
            }
            // One read is recorded for the whole batch, counted as a hit if any key was found:
            // asking for 3 keys and finding 1 records a single hit.
            stats.recordRead(System.nanoTime() - startTime, !result.isEmpty());
        } catch (Exception e) {
            throw throwException("Failed to get all from cache", e);
        }
        return result;
    }

    @Override
    public void putAll(Map<K, V> data) {
        if (data.isEmpty()) {
            return;
        }
        long startTime = System.nanoTime();

        try {
            try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                Map<byte[], byte[]> hash = new HashMap<>(data.size());
                for (Map.Entry<K, V> entry : data.entrySet()) {
                    byte[] keyBytes = keySerializer.serialize(entry.getKey());
                    byte[] valueBytes = valueSerializer.serialize(entry.getValue());
                    hash.put(keyBytes, valueBytes);
                }
                cacheService.hmset(typePrefix, hash, timeoutSeconds);
            }
            stats.recordWrite(System.nanoTime() - startTime);
        } catch (Exception e) {
            throw throwException("Failed to put all into cache", e);
        }
    }

    @Override
    public List<K> getKeys() {
        return getKeysWithPrefix(null);
    }

    @Override
    public List<K> getKeysWithPrefix(String prefix) {
        long startTime = System.nanoTime();

        try {
            List<String> keys;
            try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                // All field names of the hash are fetched, so a prefix lookup still costs a full
                // key listing.
                keys = cacheService.getKeyListByType(typePrefix);
            }
            if (keys == null) {
                return Collections.emptyList();
            }

            List<K> result = new ArrayList<>(keys.size());

            for (String key : keys) {
                // Field names arrive as strings, so they go back to UTF-8 bytes before the key
                // serializer rebuilds the key.
                K keyObj = keySerializer.deserialize(ByteStringConverter.utf8ToBytes(key));
                // The prefix is matched against the key's toString, not the stored bytes: prefix
                // "ab" keeps a key printing as "abc" and drops one printing as "xab".
                if (prefix != null && !keyObj.toString().startsWith(prefix)) {
                    continue;
                }
                result.add(keyObj);
            }
            stats.recordRead(System.nanoTime() - startTime, !result.isEmpty());
            return result;
        } catch (Exception e) {
            throw throwException("Failed to get keys from cache", e);
        }
    }

    public StorageStats getStats() {
        return stats;
    }

    @Override
    public boolean isEmpty() {
        try {
            try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                // Emptiness is whether the hash named typePrefix exists in the cache, not a count
                // of its fields.
                return !cacheService.contains(typePrefix);
            }
        } catch (Exception e) {
            throw throwException("Failed to check cache emptiness", e);
        }
    }

    @Override
    public void clear() {
        try {
            try (CacheService cacheService = CacheServiceFactory.getCacheService(region)) {
                cacheService.remove(typePrefix);
            }
        } catch (Exception e) {
            throw throwException("Failed to clear cache", e);
        }
    }

    /**
     * Closing deletes the shared hash through clear, so entries written by other instances with
     * the same region and type are lost too; no connection is held that would need releasing.
     */
    @Override
    public void close() {
        // 清空typePrefix下的所有缓存
        clear();
    }

    /**
     * Records the error before building the exception, so each failed operation is counted once;
     * callers must throw the returned value.
     */
    private RuntimeException throwException(String message, Exception e) {
        stats.recordError();
        return new RuntimeException(message, e);
    }
}
