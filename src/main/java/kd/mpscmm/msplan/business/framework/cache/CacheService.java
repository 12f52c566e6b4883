package kd.mpscmm.msplan.business.framework.cache;

import java.util.List;
import java.util.Map;

/**
 * 分布式缓存服务: key-value, hash (by type), list, set and byte hash of one region.
 */
public interface CacheService extends AutoCloseable {

    List<String> getTypesWithPrefix(String prefix);

    void put(String key, String value);

    String get(String key);

    Boolean contains(String key);

    void expire(String key, long seconds);

    void put(String type, String key, String value);

    void put(String type, Map<String, String> map);

    String get(String type, String key);

    void remove(String type, String... keys);

    void remove(String key);

    List<String> getKeyListByType(String type);

    Map<String, String> getAllByType(String type);

    Integer addList(String key, String... values);

    /**
     * Waits up to timeout milliseconds for the head of the list; null when none came.
     */
    String bPopList4Head(long timeout, String key);

    Integer addToSet(String key, String... values);

    String[] getSetValues(String key);

    void removeSetValues(String key, String[] values);

    boolean containsInSet(String key, String value);

    Integer getSetLength(String key);

    void hset(String key, byte[] field, byte[] value, int timeoutSeconds);

    void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds);

    byte[] hget(String key, byte[] field);

    List<byte[]> hmget(String key, byte[]... fields);

    /**
     * True only for the caller that set the key first.
     */
    boolean putIfAbsent(String key, String value, long expireSeconds);

    @Override
    void close();
}
