/*
 * Generic key-value cache contract with bulk reads and writes, key listing by prefix, statistics
 * through CacheStats, and clear and close for teardown.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 多级缓存: memory first, then secondary storage.
 */
public interface MultiLevelCache<K, V> {

    V get(K key);

    void put(K key, V value);

    void remove(K key);

    Map<K, V> getAll(Collection<K> keys);

    void putAll(Map<K, V> data);

    boolean isEmpty();

    List<K> getKeys();

    List<K> getKeysWithPrefix(String prefix);

    CacheStats getStats();

    void clear();

    void close();
}
