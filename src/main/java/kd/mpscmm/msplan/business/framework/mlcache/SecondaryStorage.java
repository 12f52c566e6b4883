package kd.mpscmm.msplan.business.framework.mlcache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 二级存储: the level behind the memory cache. getAll leaves out the keys that have no stored value.
 */
public interface SecondaryStorage<K, V> {

    V get(K key);

    void put(K key, V value);

    void remove(K key);

    Map<K, V> getAll(Collection<K> keys);

    void putAll(Map<K, V> data);

    List<K> getKeys();

    List<K> getKeysWithPrefix(String prefix);

    boolean isEmpty();

    void clear();

    void close();
}
