/*
 * Stores values as JSON bytes with fastjson and reads them back as the class given at
 * construction. Null values become the shared empty array, and empty or null input reads back as
 * null.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.value;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * <h1>双缓存值序列化器</h1>
 * <p>采用JSON序列化</p>
 *
 * @param <V> 值类型
 **/
public class JsonValueSerializer<V> implements ValueSerializer<V> {
    private final Class<V> valueType;
    public JsonValueSerializer(final Class<V> valueType) {
        this.valueType = valueType;
    }

    @Override
    public byte[] serialize(final V obj) {
        // DisableCircularReferenceDetect makes fastjson write repeated objects in full rather than
        // as $ref references.
        return obj == null ? empty_bs : JSON.toJSONBytes(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public V deserialize(final byte[] data) {
        return (data == null || data.length == 0) ? null : JSON.parseObject(data, this.valueType);
    }
}
