// Stand-in for the platform's id generator: unique, increasing ids within this JVM.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return longTo36Radix(genLongId());
    }

    public static String longTo36Radix(long id) {
        return Long.toString(id, 36).toUpperCase();
    }
}
