/*
 * Counters for a cache: hits, misses, load successes and failures, evictions, and summed load and
 * get times. Each counter is its own AtomicLong, so concurrent updates lose no increments, but
 * reading several getters in a row is not one consistent snapshot. The seven-argument constructor
 * seeds every counter at once.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 缓存统计: counters updated from several threads; times in nanoseconds.
 */
public class CacheStats {
    private final AtomicLong hit = new AtomicLong();
    private final AtomicLong miss = new AtomicLong();
    private final AtomicLong loadSuccess = new AtomicLong();
    private final AtomicLong loadFailure = new AtomicLong();
    private final AtomicLong eviction = new AtomicLong();
    private final AtomicLong totalLoadTime = new AtomicLong();
    private final AtomicLong totalGetTime = new AtomicLong();

    public CacheStats() {
    }

    /**
     * Seeds each counter from the argument in the same position, so swapping two arguments
     * silently swaps two counters.
     */
    public CacheStats(long hit, long miss, long loadSuccess, long loadFailure, long eviction, long totalLoadTime,
                      long totalGetTime) {
        this.hit.set(hit);
        this.miss.set(miss);
        this.loadSuccess.set(loadSuccess);
        this.loadFailure.set(loadFailure);
        this.eviction.set(eviction);
        this.totalLoadTime.set(totalLoadTime);
        this.totalGetTime.set(totalGetTime);
    }

    public void addHit() {
        hit.incrementAndGet();
    }

    public void addMiss() {
        miss.incrementAndGet();
    }

    /**
     * Adds nanoseconds to a running total; 1,000,000 then 2,000,000 leaves getTotalGetTime at
     * 3,000,000, which is 3 ms.
     */
    public void addGetTime(long nanos) {
        totalGetTime.addAndGet(nanos);
    }

    public void addLoadSuccess() {
        loadSuccess.incrementAndGet();
    }

    /**
     * Adds count in one step, so passing 4 raises the total by 4 rather than 1.
     */
    public void addLoadSuccess(int count) {
        loadSuccess.addAndGet(count);
    }

    public void addLoadFailure() {
        loadFailure.incrementAndGet();
    }

    public void addLoadFailure(int count) {
        loadFailure.addAndGet(count);
    }

    public void addLoadTime(long nanos) {
        totalLoadTime.addAndGet(nanos);
    }

    public void addEviction() {
        eviction.incrementAndGet();
    }

    public long getHitCount() {
        return hit.get();
    }

    public long getMissCount() {
        return miss.get();
    }

    public long getLoadSuccessCount() {
        return loadSuccess.get();
    }

    public long getLoadFailureCount() {
        return loadFailure.get();
    }

    public long getEvictionCount() {
        return eviction.get();
    }

    public long getTotalLoadTime() {
        return totalLoadTime.get();
    }

    public long getTotalGetTime() {
        return totalGetTime.get();
    }
}
