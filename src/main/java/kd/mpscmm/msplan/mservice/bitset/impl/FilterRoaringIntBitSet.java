/*
 * Wraps a host RoaringIntBitSet so that its mutators, count and size act directly on the host's
 * bitmap, while iteration skips values the optional filter rejects or that appear in the optional
 * removed-row set. These methods leave its own inherited bitmap unused, and a clone shares the
 * same host, filter and removed set.
 */
package kd.mpscmm.msplan.mservice.bitset.impl;

import java.util.Iterator;
import java.util.Set;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msplan.mservice.bitset.IntBitSet;

import org.roaringbitmap.IntIterator;

public class FilterRoaringIntBitSet extends RoaringIntBitSet {

    private static final long serialVersionUID = 462381038799899598L;

    /**
     * Null means every host value passes the filter.
     */
    private IntBitSet filter;

    /**
     * Null means no row is treated as removed.
     */
    private Set<Integer> removedRows;

    private RoaringIntBitSet host;

    public FilterRoaringIntBitSet(IntBitSet filter, Set<Integer> removedRows, RoaringIntBitSet host) {
        this.filter = filter;
        this.removedRows = removedRows;
        this.host = host;
    }

    @Override
    public void clear() {
        host.roar.clear();
    }

    @Override
    public void set(int index) {
        host.roar.add(index);
    }

    @Override
    public boolean get(int index) {
        return host.roar.contains(index);
    }

    @Override
    public void remove(int index) {
        host.roar.remove(index);
    }

    @Override
    public void and(IntBitSet another) {
        host.roar.and(((RoaringIntBitSet) another).roar);
    }

    @Override
    public void or(IntBitSet another) {
        host.roar.or(((RoaringIntBitSet) another).roar);
    }

    @Override
    public int cardinate() {
        // Counts all host values, including those the iterator would skip.
        return host.roar.getCardinality();
    }

    @Override
    public int memorySize() {
        return host.roar.getSizeInBytes();
    }

    @Override
    public Iterator<Integer> iterator() {
        IntIterator iter = host.roar.getIntIterator();
        return new Iterator<Integer>() {

            // Holds the next accepted value, or -1 when nothing is buffered.
            Integer ret = -1;

            @Override
            public boolean hasNext() {
                try (TraceSpan ts = Tracer.create("FilterRoaringIntBitSet.hasNext", "hasNext")){
                    return hasNextImpl();
                }
            }

            public boolean hasNextImpl() {
                // Pulls values from the host until one is buffered; a row the filter rejects or a
                // removed row resets the buffer so the loop continues.
                while(iter.hasNext() && ret == -1) {
                    try (TraceSpan ts = Tracer.create("FilterRoaringIntBitSet.hasNextImpl", "hasNextImpl")){
                        ret = iter.next();
                    }

                    // 针对每一个bitset作一个判断
                    boolean isEnabledRow = ((filter == null) || (filter.get(ret)));
                    if (isEnabledRow) {
                        boolean isRemovedRow = (removedRows != null) && (removedRows.contains(ret));
                        if (isRemovedRow) {
                            ret = -1;
                        }
                    } else {
                        ret = -1;
                    }
                }
                // Example: with host {2,5,7}, filter {5,7} and removed {7}, the loop discards 2
                // for failing the filter and keeps 5; a later call discards 7 and reports false.
                return ret != -1;
            }

            @Override
            public Integer next() {
                // Returns the buffered value without looking ahead, so hasNext must be called
                // before each next; otherwise it yields -1.
                Integer idx = ret;
                ret = -1;
                return idx;
            }
        };
    }

    @Override
    public IntBitSet clone() {
        // Shares rather than copies the host, so changes made through the clone show up here.
        return new FilterRoaringIntBitSet(filter, removedRows, host);
    }

}
