/*
 * Records storage activity in atomic counters; hits are counted only inside reads, so the hit
 * count never exceeds the read count.
 */
package kd.mpscmm.msplan.business.framework.mlcache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 存储统计: reads (and how many hit), writes, errors and their time in nanoseconds.
 */
public class StorageStats {
    private final AtomicLong reads = new AtomicLong();
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong readTime = new AtomicLong();
    private final AtomicLong writes = new AtomicLong();
    private final AtomicLong writeTime = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    /**
     * Each call adds one read and its time; two reads of 400 and 600 ns, one of them a hit, leave
     * reads 2, hits 1 and readTime 1000.
     */
    public void recordRead(long nanos, boolean hit) {
        reads.incrementAndGet();
        readTime.addAndGet(nanos);
        if (hit) {
            hits.incrementAndGet();
        }
    }

    public void recordWrite(long nanos) {
        writes.incrementAndGet();
        writeTime.addAndGet(nanos);
    }

    public void recordError() {
        errors.incrementAndGet();
    }
}
