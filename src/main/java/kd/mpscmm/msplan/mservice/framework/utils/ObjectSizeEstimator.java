/*
 * Gives rough heap sizes from fixed assumptions: 12-byte object headers, 16-byte array headers and
 * 4-byte references, with each block rounded up to a multiple of 8.
 * estimateObjectArraySizeIncludingElements adds each non-null element's estimateObjectSize to the
 * size of the reference array. estimateObjectSize picks the array, string or plain-object rule by
 * runtime class.
 */
package kd.mpscmm.msplan.mservice.framework.utils;

import java.lang.reflect.Array;

public class ObjectSizeEstimator {

    private static final int OBJECT_HEADER = 12;
    private static final int ARRAY_HEADER = 16;
    private static final int REFERENCE_SIZE = 4;

    /**
     * Example: for {"ab", null, an Integer}, align8(16 + 3 * 4) = 32, plus 48 for "ab" and 16 for
     * the Integer, gives 96.
     */
    public static long estimateObjectArraySizeIncludingElements(Object[] array) {
        if (array == null) return 0;

        // 数组头 + 引用数组本身
        long size = align8(ARRAY_HEADER + (long) array.length * REFERENCE_SIZE);

        // 加上所有元素的实际大小
        for (Object element : array) {
            if (element != null) {
                size += estimateObjectSize(element);
            }
        }
        return size;
    }

    public static long estimateObjectSize(Object obj) {
        if (obj == null) return 0;

        Class<?> clazz = obj.getClass();

        if (clazz.isArray()) {
            return estimateArraySize(obj);
        }
        if (clazz == String.class) {
            return estimateStringSizeJava8((String) obj);
        }

        // Every other object counts as align8(12) = 16 bytes, whatever fields it holds.
        return align8(OBJECT_HEADER); // 简化假设
    }


    public static long estimateArraySize(Object array) {
        Class<?> componentType = array.getClass().getComponentType();
        int length = Array.getLength(array);

        if (componentType.isPrimitive()) {
            int elementSize = getPrimitiveSize(componentType);
            // Example: int[10] is align8(16 + 40) = 56 plus 10 * 24 = 240, so 296 in all.
            return align8(ARRAY_HEADER + (long) length * elementSize)
                    + (long) length * 24; // 每个元素按24字节额外开销估算
        } else {
            // 引用数组：头 + 引用数组本身 + 各个元素(忽略元素对象大小，因为可能共享)
            return align8(ARRAY_HEADER + (long) length * REFERENCE_SIZE)
                    + (long) length * 24; // 每个元素可能有额外对象头开销，这里简单估算
        }
    }

    private static int getPrimitiveSize(Class<?> type) {
        if (type == int.class || type == float.class) return 4;
        if (type == long.class || type == double.class) return 8;
        if (type == short.class || type == char.class) return 2;
        if (type == byte.class || type == boolean.class) return 1;
        return 4;
    }

    // JDK 8 字符串对象大小估算
    public static long estimateStringSizeJava8(String str) {
        if (str == null) return 0;

        final int OBJECT_HEADER_SIZE = 12;   // String 对象头（通常为12字节或16字节，取决于JVM配置）
        final int ARRAY_HEADER_SIZE = 16;    // 字符数组头（包含长度字段和对齐填充）
        final int INT_FIELD_SIZE = 4;        // int 字段大小

        int length = str.length();

        // String对象本身的大小：对象头 + value引用 + hash，按8字节对齐
        long stringObjectSize = align8(OBJECT_HEADER_SIZE + REFERENCE_SIZE + INT_FIELD_SIZE);

        // 字符数组的大小：数组头 + 字符数据（2字节/字符）+ 对齐填充
        long charArraySize = align8(ARRAY_HEADER_SIZE + length * 2L);

        // For "ab": align8(12 + 4 + 4) = 24 for the String plus align8(16 + 4) = 24 for its chars,
        // 48 in all.
        return stringObjectSize + charArraySize;
    }

    // 8字节对齐计算
    private static long align8(long size) {
        // Adding 7 and then clearing the low three bits rounds up: 20 becomes 24, while 16 stays
        // 16.
        return (size + 7) & ~7;
    }
}
