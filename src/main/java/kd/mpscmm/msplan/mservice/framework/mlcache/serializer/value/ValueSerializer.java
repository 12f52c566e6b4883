/*
 * Marks value serializers and gives them one shared zero-length array for null values.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.value;

import kd.mpscmm.msplan.business.framework.mlcache.Serializer;

/**
 * 双缓存值序列化器接口
 *
 * @param <V> 值类型
 **/
public interface ValueSerializer<V> extends Serializer<V> {
    /**
     * Interface fields are implicitly public, static and final.
     */
    byte[] empty_bs = new byte[0];

}
