/*
 * Turns cache keys into bytes and back by choosing a handler from a static registry that every
 * instance shares. The static block fills the registry with handlers for strings, boxed and
 * primitive integers, characters, booleans, dates and big numbers. Each handler turns the value
 * into a string and passes it through ByteStringConverter. registerHandler can add more handlers.
 * The constructor looks the handler up once, first by exact class and then by any registered
 * supertype. It keeps that handler, so later registrations do not change an existing serializer.
 */
package kd.mpscmm.msplan.mservice.framework.mlcache.serializer.key;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mpscmm.msplan.mservice.framework.utils.ByteStringConverter;

/**
 * Generic Object Key Serializer
 * 通用对象键序列化器
 */
public class GenericKeySerializer<K> implements KeySerializer<K> {
    
    // 类型处理器映射表
    private static final Map<Class<?>, TypeHandler<?>> TYPE_HANDLERS = new ConcurrentHashMap<>();
    
    /**
     * Used only to name the type in exception messages.
     */
    private final Class<K> keyType;
    /**
     * Resolved once in the constructor, so replacing a registry entry later does not affect this
     * instance.
     */
    private final TypeHandler<K> typeHandler;
    
    static {
        // 注册默认类型处理器
        registerDefaultHandlers();
    }
    
    /**
     * 构造函数，指定键类型
     */
    public GenericKeySerializer(Class<K> keyType) {
        this.keyType = keyType;
        this.typeHandler = getTypeHandler(keyType);
        // A null result means neither the exact class nor any registered supertype matched. UUID
        // is one example, and so is an enum that was not registered through KeySerializerFactory
        // first.
        if (typeHandler == null) {
            throw new IllegalArgumentException("Unsupported key type: " + keyType.getName());
        }
    }
    
    @Override
    public byte[] serialize(K key) {
        // A null key maps to zero bytes, and deserialize maps zero bytes back to null, so null
        // round-trips without calling the handler.
        if (key == null) {
            return new byte[0];
        }
        
        // Any handler exception, checked or not, is rethrown unchecked with the key type in the
        // message.
        try {
            return typeHandler.serialize(key);
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize key of type " + keyType.getName(), e);
        }
    }
    
    @Override
    public K deserialize(byte[] bytes) {
        // Null and empty input both give a null key, so the handler never sees an empty array.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        
        try {
            return typeHandler.deserialize(bytes);
        } catch (Exception e) {
            throw new RuntimeException("Failed to deserialize key of type " + keyType.getName(), e);
        }
    }
    
    /**
     * 注册自定义类型处理器
     */
    public static <T> void registerHandler(Class<T> type, TypeHandler<T> handler) {
        // The registry is static, so this affects every serializer built after the call.
        // Registering the same class again replaces its earlier handler.
        TYPE_HANDLERS.put(type, handler);
    }
    
    /**
     * 获取类型处理器
     */
    @SuppressWarnings("unchecked")
    private static <T> TypeHandler<T> getTypeHandler(Class<T> type) {
        // The exact-class lookup is tried first, so a handler registered for the class itself wins
        // over one registered for a supertype.
        TypeHandler<?> handler = TYPE_HANDLERS.get(type);
        if (handler != null) {
            return (TypeHandler<T>) handler;
        }
        
        // 尝试查找父类或接口的处理器
        for (Map.Entry<Class<?>, TypeHandler<?>> entry : TYPE_HANDLERS.entrySet()) {
            // The first registered supertype met while iterating is used. For example,
            // java.sql.Timestamp extends Date and so gets DateHandler, whose deserialize builds a
            // plain Date.
            if (entry.getKey().isAssignableFrom(type)) {
                return (TypeHandler<T>) entry.getValue();
            }
        }
        
        return null;
    }
    
    /**
     * 注册默认类型处理器
     */
    private static void registerDefaultHandlers() {
        // Primitive classes need their own entries because exact lookup of int.class does not find
        // Integer.class, and isAssignableFrom does not relate primitives to their wrappers.
        registerHandler(String.class, new StringHandler());
        registerHandler(Integer.class, new IntegerHandler());
        registerHandler(int.class, new IntegerHandler());
        registerHandler(Long.class, new LongHandler());
        registerHandler(long.class, new LongHandler());
        registerHandler(Short.class, new ShortHandler());
        registerHandler(short.class, new ShortHandler());
        registerHandler(Character.class, new CharacterHandler());
        registerHandler(char.class, new CharacterHandler());
        registerHandler(Boolean.class, new BooleanHandler());
        registerHandler(boolean.class, new BooleanHandler());
        registerHandler(Date.class, new DateHandler());
        registerHandler(BigInteger.class, new BigIntegerHandler());
        registerHandler(BigDecimal.class, new BigDecimalHandler());
    }
    
    /**
     * 类型处理器接口
     */
    interface TypeHandler<T> {
        /**
         * 序列化对象为字节数组
         * @param value 要序列化的对象
         * @return 字节数组
         * @throws Exception 序列化失败时抛出异常
         */
        byte[] serialize(T value) throws Exception;
        
        /**
         * 反序列化字节数组为对象
         * @param bytes 字节数组
         * @return 对象
         * @throws Exception 反序列化失败时抛出异常
         */
        T deserialize(byte[] bytes) throws Exception;
    }
    
    // String类型处理器
    private static class StringHandler implements TypeHandler<String> {
        @Override
        public byte[] serialize(String value) {
            return ByteStringConverter.utf8ToBytes(value);
        }
        
        @Override
        public String deserialize(byte[] bytes) {
            return ByteStringConverter.bytesToUtf8(bytes);
        }
    }
    
    // Integer类型处理器
    private static class IntegerHandler implements TypeHandler<Integer> {
        @Override
        public byte[] serialize(Integer value) throws Exception {
            // The key is stored as decimal text, for example -42 becomes "-42". Text that does not
            // parse throws NumberFormatException, which deserialize wraps.
            return ByteStringConverter.utf8ToBytes(value.toString());
        }
        
        @Override
        public Integer deserialize(byte[] bytes) throws Exception {
            return Integer.parseInt(ByteStringConverter.bytesToUtf8(bytes));
        }
    }
    
    // Long类型处理器
    private static class LongHandler implements TypeHandler<Long> {
        @Override
        public byte[] serialize(Long value) throws Exception {
            return ByteStringConverter.utf8ToBytes(value.toString());
        }
        
        @Override
        public Long deserialize(byte[] bytes) throws Exception {
            return Long.parseLong(ByteStringConverter.bytesToUtf8(bytes));
        }
    }
    
    // Short类型处理器
    private static class ShortHandler implements TypeHandler<Short> {
        @Override
        public byte[] serialize(Short value) throws Exception {
            return ByteStringConverter.utf8ToBytes(value.toString());
        }
        
        @Override
        public Short deserialize(byte[] bytes) throws Exception {
            return Short.parseShort(ByteStringConverter.bytesToUtf8(bytes));
        }
    }
    
    // Character类型处理器
    private static class CharacterHandler implements TypeHandler<Character> {
        @Override
        public byte[] serialize(Character value) throws Exception {
            return ByteStringConverter.utf8ToBytes(value.toString());
        }
        
        @Override
        public Character deserialize(byte[] bytes) throws Exception {
            // Only the first char of the decoded text is kept. Decoded text is never empty here,
            // because empty input returns null earlier.
            return ByteStringConverter.bytesToUtf8(bytes).charAt(0);
        }
    }
    
    // Boolean类型处理器
    private static class BooleanHandler implements TypeHandler<Boolean> {
        @Override
        public byte[] serialize(Boolean value) throws Exception {
            return ByteStringConverter.utf8ToBytes(value.toString());
        }
        
        @Override
        public Boolean deserialize(byte[] bytes) throws Exception {
            // parseBoolean yields false for any text other than "true" ignoring case, so corrupt
            // bytes decode to false instead of failing.
            return Boolean.parseBoolean(ByteStringConverter.bytesToUtf8(bytes));
        }
    }
    
    // Date类型处理器
    private static class DateHandler implements TypeHandler<Date> {
        @Override
        public byte[] serialize(Date value) throws Exception {
            // 存储毫秒数
            long time = value.getTime();
            // Only the epoch milliseconds are kept, as decimal text, so new Date(0) becomes "0"
            // and subclass type is lost.
            return ByteStringConverter.utf8ToBytes(String.valueOf(time));
        }
        
        @Override
        public Date deserialize(byte[] bytes) throws Exception {
            return new Date(Long.parseLong(ByteStringConverter.bytesToUtf8(bytes)));
        }
    }
    
    // BigInteger类型处理器
    private static class BigIntegerHandler implements TypeHandler<BigInteger> {
        @Override
        public byte[] serialize(BigInteger value) throws Exception {
            return ByteStringConverter.utf8ToBytes(value.toString());
        }
        
        @Override
        public BigInteger deserialize(byte[] bytes) throws Exception {
            return new BigInteger(ByteStringConverter.bytesToUtf8(bytes));
        }
    }
    
    // BigDecimal类型处理器
    private static class BigDecimalHandler implements TypeHandler<BigDecimal> {
        @Override
        public byte[] serialize(BigDecimal value) throws Exception {
            // stripTrailingZeros makes 1.50 and 1.5 give the same key "1.5". toPlainString avoids
            // exponent form, so 100, which strips to 1E+2, is still written as "100".
            return ByteStringConverter.utf8ToBytes(value.stripTrailingZeros().toPlainString());
        }
        
        @Override
        public BigDecimal deserialize(byte[] bytes) throws Exception {
            // The result has the stripped scale, so a key serialized from 1.50 comes back as 1.5.
            return new BigDecimal(ByteStringConverter.bytesToUtf8(bytes));
        }
    }
    
    // 枚举类型处理器
    public static class EnumTypeHandler<E extends Enum<E>> implements TypeHandler<E> {
        private final Class<E> enumType;
        /**
         * Built once from the constant names, so deserialize is a map lookup.
         */
        private final Map<String, E> nameToEnum;
        
        public EnumTypeHandler(Class<E> enumType) {
            this.enumType = enumType;
            this.nameToEnum = new HashMap<>();
            // A null class or a class that is not an enum fails here at construction.
            for (E constant : enumType.getEnumConstants()) {
                nameToEnum.put(constant.name(), constant);
            }
        }
        
        @Override
        public byte[] serialize(E value) {
            return ByteStringConverter.utf8ToBytes(value.name());
        }
        
        @Override
        public E deserialize(byte[] bytes) {
            String name = ByteStringConverter.bytesToUtf8(bytes);
            E result = nameToEnum.get(name);
            // An unrecognised name throws here, and GenericKeySerializer rewraps it with the key
            // type.
            if (result == null) {
                throw new RuntimeException("Unknown enum constant: " + name);
            }
            return result;
        }
    }
}
