package kd.mpscmm.msplan.mservice.framework.mlcache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.mpscmm.msplan.business.framework.mlcache.CacheStats;
import kd.mpscmm.msplan.mservice.framework.utils.ObjectSizeEstimator;

/**
 * LRU cache bounded both by entry count and by estimated bytes. Every operation except getStats
 * locks this instance.
 */
public class MemoryCache<K, V> {
    private final LinkedHashMap<K, CacheEntry<V>> cache;
    private final int maxSize;
    private final long maxMemoryBytes;
    private long currentMemoryUsage;
    private final CacheStats stats;

    /**
     * 缓存条目内部类
     */
    private static class CacheEntry<V> {
        final V value;
        final long size;
        final long createTime;
        long lastAccessTime;
        int accessCount;

        CacheEntry(V value, long size) {
            this.value = value;
            this.size = size;
            this.createTime = System.currentTimeMillis();
            this.lastAccessTime = this.createTime;
            this.accessCount = 1;
        }

        void recordAccess() {
            this.accessCount++;
            this.lastAccessTime = System.currentTimeMillis();
        }
    }


    /**
     * 创建内存缓存
     *
     * @param maxSize        最大条目数
     * @param maxMemoryBytes 最大内存使用量（字节）
     */
    public MemoryCache(int maxSize, long maxMemoryBytes) {
        // The count limit never exceeds 2048. For example, maxSize 5000 gives 2048, though the
        // map's initial capacity still uses 5000.
        this.maxSize = Math.min(maxSize, 2048);
        this.maxMemoryBytes = maxMemoryBytes;
        this.currentMemoryUsage = 0;
        this.stats = new CacheStats();

        // 使用LinkedHashMap实现LRU，accessOrder=true表示按访问顺序排序
        this.cache = new LinkedHashMap<K, CacheEntry<V>>(maxSize, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, CacheEntry<V>> eldest) {
                // 如果超过最大大小或最大内存使用量，移除最老的条目
                if (size() > MemoryCache.this.maxSize || currentMemoryUsage > maxMemoryBytes) {
                    CacheEntry<V> entry = eldest.getValue();
                    currentMemoryUsage -= entry.size;
                    stats.addEviction();
                    return true;
                }
                return false;
            }
        };
    }

    public synchronized V get(K key) {
        long startTime = System.nanoTime();

        CacheEntry<V> entry = cache.get(key);
        if (entry != null) {
            // With access order, the get above also moves this entry to the most-recent end.
            entry.recordAccess();
            stats.addHit();
            stats.addGetTime(System.nanoTime() - startTime);
            return entry.value;
        }

        stats.addMiss();
        stats.addGetTime(System.nanoTime() - startTime);
        return null;
    }

    public synchronized void put(K key, V value) {
        // 估算对象大小
        long entrySize = estimateSize(key, value);

        // 检查是否超过单个条目的最大限制
        if (entrySize > maxMemoryBytes) {
            // An entry larger than the whole budget is not cached, and any older value under the
            // same key is dropped, so reads go to storage for the new one.
            remove(key);
            return;
        }

        // 创建缓存条目
        CacheEntry<V> entry = new CacheEntry<>(value, entrySize);

        // 检查是否已存在该键
        CacheEntry<V> oldEntry = cache.get(key);
        if (oldEntry != null) {
            // The old size is subtracted first so a replaced key is counted once.
            currentMemoryUsage -= oldEntry.size;
        }

        // 添加到缓存
        currentMemoryUsage += entrySize;
        cache.put(key, entry);

        // removeEldestEntry drops at most one entry, and none when a key is replaced, so the
        // eldest entries go here until the estimated bytes fit the budget again. The entry just
        // put is the most recent and fits on its own, so it stays.
        Iterator<CacheEntry<V>> eldest = cache.values().iterator();
        while (currentMemoryUsage > maxMemoryBytes && eldest.hasNext()) {
            currentMemoryUsage -= eldest.next().size;
            eldest.remove();
            stats.addEviction();
        }
    }

    public synchronized void remove(K key) {
        CacheEntry<V> entry = cache.remove(key);
        if (entry != null) {
            currentMemoryUsage -= entry.size;
        }
    }

    public synchronized void clear() {
        cache.clear();
        currentMemoryUsage = 0;
    }

    public synchronized long size() {
        return cache.size();
    }

    public synchronized long memoryUsage() {
        return currentMemoryUsage;
    }

    public CacheStats getStats() {
        return stats;
    }

    /**
     * 估算对象大小
     */
    private long estimateSize(K key, V value) {
        long size = 0;

        // 估算键的大小
        size += ObjectSizeEstimator.estimateObjectSize(key);

        // 估算值的大小
        size += ObjectSizeEstimator.estimateObjectSize(value);

        // 添加缓存条目本身的开销
        size += 48; // 对象头 + 引用 + 缓存条目字段

        return size;
    }
}
