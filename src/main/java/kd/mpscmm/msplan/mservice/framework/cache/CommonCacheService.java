/*
 * Adapts one region of the platform's distributed sessionless cache to CacheService, passing most
 * calls straight to the cache. List appends and head or tail pops also take a distributed lock
 * named after the region and key, so a pop's read and remove act as one step for code that goes
 * through this class. Blocking pops are built on the non-blocking ones by polling. putIfAbsent is
 * a one-time claim made with an atomic counter, not a stored value.
 */
package kd.mpscmm.msplan.mservice.framework.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dlock.DLock;
import kd.mpscmm.msplan.business.framework.cache.CacheService;

public class CommonCacheService implements CacheService {

    private final DistributeSessionlessCache cache;
    /**
     * Used only to build lock names, so two instances of the same region share locks.
     */
    private final String region;

    public CommonCacheService(String region) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
        this.region = region;
    }

    @Override
    public void close() {

    }

    @Override
    public List<String> getTypesWithPrefix(String prefix) {
        return cache.getKeysWithPrefix(prefix);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public String get(String key) {
        return (String) cache.get(key);
    }

    @Override
    public Boolean contains(String key) {
        return cache.contains(key);
    }

    @Override
    public void expire(String key, long seconds) {
        // The cache API takes the timeout as an int, so the long is narrowed before the call.
        cache.expireAfter(key, (int) seconds, TimeUnit.SECONDS);
    }

    public Long decr(String key) {
        return cache.decr(key);
    }

    public Long incr(String key) {
        return cache.inc(key);
    }

    public Long incrBy(String key, long integer) {
        // The increment is narrowed to int for the cache API in the same way as expire.
        return cache.incrBy(key, (int) integer);
    }

    @Override
    public void put(String type, String key, String value) {
        cache.put(type, key, value);
    }

    @Override
    public void put(String type, Map<String, String> map) {
        cache.put(type, map);
    }

    @Override
    public String get(String type, String key) {
        return (String)cache.get(type, key);
    }

    public List<String> get(String type, String... keys) {
        return cache.get(type, keys);
    }

    public Boolean contains(String type, String key) {
        return cache.contains(type, key);
    }

    @Override
    public void remove(String type, String... keys) {
        cache.remove(type, keys);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    /**
     * Copying into a HashSet drops any duplicate keys and the order the cache returned them in.
     */
    public Set<String> getKeysByType(String type) {
        return new HashSet<>(cache.getKeys(type));
    }

    @Override
    public List<String> getKeyListByType(String type) {
        return cache.getKeys(type);
    }

    public List<String> getKeysWithPrefix(String type, String prefix) {
        return cache.getKeysWithPrefix(type, prefix);
    }

    /**
     * Reads the keys, then fetches each value separately. An entry removed between the two steps
     * returns null and is skipped, so the result can be shorter than the key list.
     */
    public List<String> getKeyValuesByType(String type) {
        List<String> keys = cache.getKeys(type);
        List<String> vals = new ArrayList<>(keys.size());
        for (String k : keys) {
            String v = (String) cache.get(type, k);
            if (v != null) {
                vals.add(v);
            }
        }
        return vals;
    }

    @Override
    public Map<String, String> getAllByType(String type) {
        return cache.getAll(type);
    }

    @Override
    public Integer addList(String key, String... values) {
        // Takes the same per-key lock as the pop methods, so an append cannot land between a pop's
        // read and its remove.
        DLock dLock = null;
        try {
            dLock = this.createDLock(key);
            dLock.lock();
            return cache.addList(key, values);
        }finally {
            if (dLock != null) {
                dLock.unlock();
                dLock.close();
            }
        }
    }

    public Integer getListLength(String key) {
        return cache.getListLength(key);
    }

    public String[] getList(String key) {
        return cache.getList(key);
    }

    public String[] getList(String key, int index, int length) {
        return cache.getList(key, index, length);
    }

    public String getListObject(String key, int index) {
        return cache.getListObject(key, index);
    }

    public String popList4Head(String key) {
        String[] list = popList4Head(key, 1);
        // A null or empty pop result becomes null, which is also what the blocking pops treat as
        // "nothing yet".
        return list == null || list.length <= 0 ? null : list[0];
    }

    public String[] popList4Head(String key, int count) {
        DLock dLock = null;
        try {
            dLock = this.createDLock(key);
            dLock.lock();
            // Read and remove are two cache calls; the lock keeps them together. For example, with
            // list [a, b, c] and count 2, this returns [a, b] and leaves [c].
            String[] result = cache.getList(key, 0, count);
            cache.removeListObjects(key, 0, count);
            return result;
        }finally {
            if (dLock != null) {
                dLock.unlock();
                dLock.close();
            }
        }
    }

    public String popList4Last(String key) {
        String[] list = popList4Last(key, 1);
        return list == null || list.length <= 0 ? null : list[0];
    }

    public String[] popList4Last(String key, int count) {
        DLock dLock = null;
        try {
            dLock = this.createDLock(key);
            dLock.lock();
            // The tail window starts at len - count, clamped to 0 when count is larger than the
            // list. For example, with len 5 and count 2, index is 3, so elements 3 and 4 are read
            // and removed.
            int len = cache.getListLength(key);
            int index = Math.max(len - count, 0);
            String[] result = cache.getList(key, index, count);
            cache.removeListObjects(key, index, count);
            // Reversed so the last element comes first, the order repeated single pops from the
            // end would give. For example, a window [d, e] returns [e, d]. A null read stays null.
            String[] reverse = null;
            if (result != null) {
                reverse = new String[result.length];
                for (int i = 0; i < result.length; i++) {
                    reverse[i] = result[result.length - i - 1];
                }
            }
            return reverse;
        }finally {
            if (dLock != null) {
                dLock.unlock();
                dLock.close();
            }
        }
    }

    @Override
    public String bPopList4Head(long timeout, final String key) {
        // Polls a single head pop until one returns a value. Each attempt takes and releases the
        // lock, with a 100 ms sleep between misses. The timeout is in milliseconds, since it is
        // compared with currentTimeMillis. A timeout of 0 or less returns null without any
        // attempt. An interrupt only ends the current sleep, and polling goes on until the
        // timeout.
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout) {
            String value = popList4Head(key);
            if (value != null) {
                return value;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        return null;
    }

    public String bPopList4Last(long timeout, final String key) {
        // Same polling rules as bPopList4Head, but each attempt takes one element from the tail.
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeout) {
            String value = popList4Last(key);
            if (value != null) {
                return value;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        return null;
    }

    @Override
    public Integer addToSet(String key, String... values) {
        return cache.addToSet(key, values);
    }

    @Override
    public String[] getSetValues(String key) {
        return cache.getSetValues(key);
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        cache.removeSetValues(key, values);
    }

    @Override
    public boolean containsInSet(String key, String value) {
        // The whole set is fetched from the cache and searched locally. A null value returns
        // false, but only after the fetch.
        String[] values = cache.getSetValues(key);
        if (value != null) {
            Set<String> setValues = new HashSet<>(Arrays.asList(values));
            return setValues.contains(value);
        }
        return false;
    }

    @Override
    public Integer getSetLength(String key) {
        return cache.getSetLength(key);
    }

    public void hset(String key, byte[] field, byte[] value) {
        cache.hset(key, field, value);
    }

    @Override
    public void hset(final String key, final byte[] field, final byte[] value,
                     final int timeoutSeconds) {
        cache.hset(key, field, value, timeoutSeconds);
    }

    public void hmset(String key, Map<byte[], byte[]> hash) {
        cache.hmset(key, hash);
    }

    @Override
    public void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds) {
        cache.hmset(key, hash, timeoutSeconds);
    }

    @Override
    public byte[] hget(String key, byte[] field) {
        return cache.hget(key, field);
    }

    public Map<byte[], byte[]> hgetAll(String key) {
        return cache.hgetAll(key);
    }

    @Override
    public List<byte[]> hmget(final String key, final byte[]... fields) {
        return cache.hmget(key, fields);
    }

    public void put(final String key, final byte[] value) {
        cache.put(key, value);
    }

    public void put(final String key, final byte[] value, final int timeoutSeconds) {
        cache.put(key, value, timeoutSeconds);
    }

    public void put(byte[] key, byte[] value, int timeout) {
        cache.put(key, value, timeout);
    }

    public byte[] getByteValue(String key) {
        return cache.getByteValue(key);
    }

    public byte[] get(byte[] key) {
        return cache.get(key);
    }

    public void remove(final byte[] key) {
        cache.remove(key);
    }

    @Override
    public boolean putIfAbsent(final String key, final String value, final long expireSeconds) {
        // The value argument is never stored; the key is used as a counter. Only the call that
        // raises it to 1 wins. For example, the first caller gets 1 and returns true, and a second
        // caller gets 2 and returns false. Only the winner sets an expiry, and only when
        // expireSeconds is positive. Later calls keep incrementing the counter.
        long count = cache.inc(key);
        if (count == 1) {
            if (expireSeconds > 0) {
                cache.expireAfter(key, (int) expireSeconds, TimeUnit.SECONDS);
            }
            return true;
        }
        return false;
    }

    protected DLock createDLock(String key) {
        // The fixed prefix plus region and key give each region and key its own lock, so equal
        // keys in different regions do not block each other.
        return DLock.create(String.format("kd.mpscmm.msplan.mservice.framework.cache.CommonCacheService_%s_%s", this.region, key));
    }
}
