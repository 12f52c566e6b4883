/*
 * Builds a GenericKeySerializer for a key class, registering an EnumTypeHandler first when the
 * class is an enum.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.key;

/**
 * <h2>键序列化工厂类</h2>
 * <p>简化KeySerializer的构造</p>
 * <p>只需要提供键类型即可自动构造适合的序列化器</p>
 */
public class KeySerializerFactory {

    /**
     * 创建键序列化器
     * @param keyType 键类型
     * @return 序列化器
     */
    public static <K> KeySerializer<K> getSerializer(Class<K> keyType) {
        // Each call for an enum registers a fresh handler, replacing any earlier one.
        if (Enum.class.isAssignableFrom(keyType)) {
            Class<Enum> enumType = (Class<Enum>) keyType;
            GenericKeySerializer.registerHandler(enumType,
                    new GenericKeySerializer.EnumTypeHandler<>(enumType));
        }
        return new GenericKeySerializer<>(keyType);
    }
}
