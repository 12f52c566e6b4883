/*
 * Puts a MemoryCache in front of a SecondaryStorage: reads try memory first, load misses from
 * storage and copy what was found into memory, while writes, removes and clears change memory at
 * once and then storage. When asyncLoad is set, a single-thread pool runs the storage side:
 * writes, removes, clears and close are queued and their failures only logged, while loads are
 * queued too but the caller waits for them, so a load runs after every storage change submitted
 * before it. Without asyncLoad every storage call runs on the caller's thread and its exceptions
 * reach the caller. Hits, misses and loads are counted here; evictions come from the memory cache.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.business.framework.mlcache.CacheStats;
import kd.mpscmm.msplan.business.framework.mlcache.MultiLevelCache;
import kd.mpscmm.msplan.business.framework.mlcache.SecondaryStorage;

public class MultiLevelCacheManager<K, V> implements MultiLevelCache<K, V> {
    private final Log log = LogFactory.getLog(MultiLevelCacheManager.class);

    private final MemoryCache<K, V> memoryCache;
    private final SecondaryStorage<K, V> secondaryStorage;
    private final CacheStats stats;
    private final boolean asyncLoad;
    /**
     * Null exactly when asyncLoad is false; the write paths test this field, so asyncLoad also
     * decides whether writes are queued.
     */
    private final ThreadPool asyncThreadPool;

    /**
     * 创建多级缓存管理器
     *
     * @param memoryCache      内存缓存
     * @param secondaryStorage 二级存储
     */
    public MultiLevelCacheManager(MemoryCache<K, V> memoryCache,
                                  SecondaryStorage<K, V> secondaryStorage) {
        this(memoryCache, secondaryStorage, false);
    }

    /**
     * 创建多级缓存管理器
     *
     * @param memoryCache      内存缓存
     * @param secondaryStorage 二级存储
     * @param asyncLoad        是否异步加载
     */
    public MultiLevelCacheManager(MemoryCache<K, V> memoryCache,
                                  SecondaryStorage<K, V> secondaryStorage,
                                  boolean asyncLoad) {
        this.memoryCache = memoryCache;
        this.secondaryStorage = secondaryStorage;
        this.asyncLoad = asyncLoad;
        this.stats = new CacheStats();

        // 初始化异步线程池
        if (asyncLoad) {
            // One worker thread keeps queued tasks in submission order; the random UUID gives each
            // manager its own pool name.
            asyncThreadPool = ThreadPools.newFixedThreadPool("MultiLevelCacheManager-pool-" + UUID.randomUUID(), 1);
        } else {
            asyncThreadPool = null;
        }
    }

    public V get(K key) {
        long startTime = System.nanoTime();

        // 首先从内存缓存中查找
        V value = memoryCache.get(key);
        // Null is a miss, counted even if storage then finds the value, and keys storage does not
        // hold go to storage on every call.
        if (value != null) {
            // 内存缓存命中
            stats.addHit();
            stats.addGetTime(System.nanoTime() - startTime);
            return value;
        }

        // 内存缓存未命中，从二级存储中加载
        stats.addMiss();
        if (asyncLoad && asyncThreadPool != null) {
            // The caller still blocks until the load finishes; the difference is that the load
            // waits behind queued storage changes.
            return getAsync(key, startTime);
        } else {
            return getSync(key, startTime);
        }
    }

    private V getSync(K key, long startTime) {
        try {
            V value = secondaryStorage.get(key);
            getValueSuccessRecord(key, value, startTime);
            return value;
        } catch (Exception e) {
            throw getValueFailureRecord(startTime, e);
        }
    }

    private V getAsync(K key, long startTime) {
        // 异步加载
        Callable<V> callable = () -> secondaryStorage.get(key);
        Future<V> future = asyncThreadPool.submit(callable);
        try {
            // Blocks on the worker; a storage failure arrives wrapped by the Future and is wrapped
            // again below.
            V value = future.get();
            getValueSuccessRecord(key, value, startTime);
            return value;
        } catch (Exception e) {
            throw getValueFailureRecord(startTime, e);
        }
    }

    /**
     * A null load counts as a load failure and is not cached; load time runs from the start of
     * get, so it includes the memory lookup and any wait in the queue.
     */
    private void getValueSuccessRecord(K key, V value, long startTime) {
        // 如果从二级存储中成功加载，写入内存缓存
        if (value != null) {
            memoryCache.put(key, value);
            stats.addLoadSuccess();
        } else {
            stats.addLoadFailure();
        }
        stats.addLoadTime(System.nanoTime() - startTime);

    }

    private RuntimeException getValueFailureRecord(long startTime, Exception e) {
        stats.addLoadFailure();
        stats.addLoadTime(System.nanoTime() - startTime);
         return new RuntimeException("Failed to load from secondary storage", e);
    }

    /**
     * Memory is updated first; in async mode a failed storage write is only logged, leaving the
     * value in memory but not in storage, and in sync mode the exception reaches the caller after
     * memory has already changed.
     */
    public void put(K key, V value) {
        // 写入内存缓存
        memoryCache.put(key, value);

        // 异步写入二级存储
        if (asyncThreadPool != null) {
            asyncThreadPool.execute(() -> {
                try {
                    secondaryStorage.put(key, value);
                } catch (Exception e) {
                    log.error("Failed to write to secondary storage: " + e.getMessage(), e);
                }
            });
        } else {
            // 同步写入二级存储
            secondaryStorage.put(key, value);
        }
    }

    /**
     * Memory loses the key before storage does; a later async get still cannot read it back, since
     * its load queues behind this removal.
     */
    public void remove(K key) {
        // 从内存缓存中移除
        memoryCache.remove(key);

        // 异步从二级存储中移除
        if (asyncThreadPool != null) {
            asyncThreadPool.execute(() -> {
                try {
                    secondaryStorage.remove(key);
                } catch (Exception e) {
                    log.error("Failed to remove from secondary storage: " + e.getMessage(), e);
                }
            });
        } else {
            // 同步从二级存储中移除
            secondaryStorage.remove(key);
        }
    }

    /**
     * Only storage is consulted, so entries still waiting in the queue or held only in memory are
     * not seen.
     */
    public boolean isEmpty() {
        return secondaryStorage.isEmpty();
    }

    public List<K> getKeys() {
        // 从二级存储中获取所有键
        return secondaryStorage.getKeys();
    }

    public List<K> getKeysWithPrefix(String prefix) {

        // 从二级存储中获取所有键
        return secondaryStorage.getKeysWithPrefix(prefix);
    }

    /**
     * Builds a new snapshot on each call, taking the eviction count from the memory cache and the
     * rest from this manager's stats.
     */
    public CacheStats getStats() {
        // 合并本管理器的统计信息与内存缓存的淘汰次数
        CacheStats memoryStats = memoryCache.getStats();
        return new CacheStats(
                stats.getHitCount(),
                stats.getMissCount(),
                stats.getLoadSuccessCount(),
                stats.getLoadFailureCount(),
                memoryStats.getEvictionCount(),
                stats.getTotalLoadTime(),
                stats.getTotalGetTime()
        );
    }

    /**
     * Each key is looked up in memory on its own; get time is recorded for hits only, and misses
     * are gathered for a single storage call.
     */
    public Map<K, V> getAll(Collection<K> keys) {
        Map<K, V> result = new HashMap<>();
        List<K> missingKeys = new ArrayList<>();

        // 先从内存缓存中批量获取
        for (K key : keys) {
            long startTime = System.nanoTime();
            V value = memoryCache.get(key);
            if (value != null) {
                result.put(key, value);
                stats.addHit();
                stats.addGetTime(System.nanoTime() - startTime);
            } else {
                stats.addMiss();
                missingKeys.add(key);
            }
        }

        // 从二级存储中加载缺失的键
        if (!missingKeys.isEmpty()) {
            long startTime = System.nanoTime();
            Map<K, V> loaded;
            if (asyncLoad && asyncThreadPool != null) {
                // As in get, the load queues on the single thread after any async writes, removes
                // or clears submitted before it, so a removed value is not read back.
                try {
                    loaded = asyncThreadPool.submit(() -> secondaryStorage.getAll(missingKeys)).get();
                } catch (Exception e) {
                    throw getValueFailureRecord(startTime, e);
                }
            } else {
                loaded = secondaryStorage.getAll(missingKeys);
            }
            // 统计相关
            stats.addLoadSuccess(loaded.size());
            stats.addLoadFailure(missingKeys.size() - loaded.size());
            stats.addLoadTime(System.nanoTime() - startTime);

            result.putAll(loaded);
            // 写入内存缓存
            for (Map.Entry<K, V> entry : loaded.entrySet()) {
                // Loaded values are copied into memory after being added to the result, so an
                // eviction caused by these puts does not shrink the returned map.
                memoryCache.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * The caller's map is handed to the queued task as is, so changing it before the task runs
     * changes what storage receives.
     */
    public void putAll(Map<K, V> data) {
        // 批量写入内存缓存
        for (Map.Entry<K, V> entry : data.entrySet()) {
            memoryCache.put(entry.getKey(), entry.getValue());
        }

        // 异步批量写入二级存储
        if (asyncThreadPool != null) {
            asyncThreadPool.execute(() -> {
                try {
                    secondaryStorage.putAll(data);
                } catch (Exception e) {
                    log.error("Failed to batch write to secondary storage: " + e.getMessage(), e);
                }
            });
        } else {
            // 同步批量写入二级存储
            secondaryStorage.putAll(data);
        }
    }

    public void clear() {
        // 清空内存缓存
        memoryCache.clear();

        // 异步清空二级存储
        if (asyncThreadPool != null) {
            // Memory is empty at once, while the storage clear waits in the queue behind earlier
            // writes.
            asyncThreadPool.execute(() -> {
                try {
                    secondaryStorage.clear();
                } catch (Exception e) {
                    log.error("Failed to clear secondary storage: " + e.getMessage(), e);
                }
            });
        } else {
            // 同步清空二级存储
            secondaryStorage.clear();
        }
    }

    public void close() {
        // 清空内存缓存
        memoryCache.clear();

        // 异步关闭二级存储
        if (asyncThreadPool != null) {
            // The storage close is queued before the pool is closed below; with a
            // DistributeCacheStorage it deletes the whole hash.
            asyncThreadPool.execute(() -> {
                try {
                    secondaryStorage.close();
                } catch (Exception e) {
                    log.error("Failed to close secondary storage: " + e.getMessage(), e);
                }
            });
        } else {
            // 同步关闭二级存储
            secondaryStorage.close();
        }

        // 关闭异步线程池
        if (asyncThreadPool != null) {
            asyncThreadPool.close();
        }
    }
}
