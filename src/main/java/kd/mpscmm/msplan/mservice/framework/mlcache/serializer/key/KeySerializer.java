package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.key;

import com.google.common.hash.Hashing;

import kd.mpscmm.msplan.business.framework.mlcache.Serializer;

/**
 * <h1>双层缓存键序列化器</h1>
 * <p>哈希值基于键序列化后的字节，使用Murmur3算法计算</p>
 */
public interface KeySerializer<K> extends Serializer<K> {

    /**
     * <h2>键哈希</h2>
     * <p>对序列化后的字节使用Murmur3(32位)算法计算哈希值</p>
     *
     * @param key 键
     * @return 哈希值，键为null时返回0
     */
    default int hash(final K key) {
        if (key == null) {
            return 0;
        }
        // The hash comes from the serialized bytes, so keys that serialize alike, such as
        // BigDecimal 1.50 and 1.5, hash alike.
        byte[] bytes = this.serialize(key);
        return Hashing.murmur3_32_fixed().hashBytes(bytes).hashCode();
    }

    /**
     * 判断key是否相等
     *
     * @param key1 第一个键
     * @param key2 第二个键
     * @return 是否相等
     */
    default boolean equals(final K key1, final K key2) {
        if(key1 == null && key2 ==null) {
            return true;
        }
        if (key1 == null || key2 == null) {
            return false;
        }
        // This uses the key's own equals, not the serialized bytes.
        return  key1.equals(key2);
    }

    /**
     * 将key转换为字符串
     *
     * @param key 键
     * @return 字符串
     */
    default String toString(final K key) {
        // A null key throws NullPointerException here.
        return key.toString();
    }

    /**
     * 判断key是否有效
     *
     * @param key 键
     * @return 是否有效
     */
    default boolean isValid(final K key) {
        return key != null;
    }
}
