package kd.mpscmm.msplan.business.framework.mlcache;

/**
 * 双层缓存序列化器: object to bytes and back.
 */
public interface Serializer<T> {

    byte[] serialize(T obj);

    T deserialize(byte[] bytes);
}
