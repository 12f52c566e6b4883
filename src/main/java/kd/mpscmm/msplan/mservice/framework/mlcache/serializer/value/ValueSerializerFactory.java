/*
 * Hands out value serializers, always the Hessian2 plus GZIP one.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.value;

/**
 * 双缓存序列化构造器
 */
public class ValueSerializerFactory {

    /**
     * 创建值序列化器
     * @return 值序列化器
     */
    public static <V> ValueSerializer<V> getSerializer() {
        // A new instance is returned on each call.
        return new OutputStreamValueSerializer<>();
    }
}
