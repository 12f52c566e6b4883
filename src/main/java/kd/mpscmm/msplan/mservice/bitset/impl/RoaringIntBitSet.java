/*
 * Implements IntBitSet over a RoaringBitmap held in the protected field roar, which subclasses
 * reach directly. It is Serializable, and clone gives an independent copy of the bitmap.
 */
package kd.mpscmm.msplan.mservice.bitset.impl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.mpscmm.msplan.mservice.bitset.IntBitSet;

import org.roaringbitmap.IntIterator;
import org.roaringbitmap.RoaringBitmap;

public class RoaringIntBitSet implements IntBitSet, Serializable {

    private static final long serialVersionUID = -7376225869969677165L;

    protected RoaringBitmap roar = new RoaringBitmap();

    public void clear() {
        roar.clear();
    }

    @Override
    public void set(int index) {
        roar.add(index);

    }

    @Override
    public boolean get(int index) {
        return roar.contains(index);
    }

    @Override
    public void remove(int index) {
        roar.remove(index);
    }

    @Override
    public void and(IntBitSet another) {
        // The argument must be a RoaringIntBitSet or a subclass, since its bitmap is read through
        // a cast; anything else throws ClassCastException.
        roar.and(((RoaringIntBitSet) another).roar);
    }

    @Override
    public void or(IntBitSet another) {
        roar.or(((RoaringIntBitSet) another).roar);
    }

    @Override
    public int cardinate() {
        return roar.getCardinality();
    }

    public int memorySize() {
        return roar.getSizeInBytes();
    }

    @Override
    public Iterator<Integer> iterator() {
        IntIterator iter = roar.getIntIterator();
        return new Iterator<Integer>() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Integer next() {
                // Throws NoSuchElementException once the bitmap's values run out, rather than
                // returning a sentinel.
                if (!hasNext()) throw new NoSuchElementException();
                return iter.next();
            }
        };
    }

    @Override
    public IntBitSet clone() {
        RoaringIntBitSet intBitSet = new RoaringIntBitSet();
        // Clones the bitmap so that later changes to either set stay separate.
        intBitSet.roar = roar.clone();
        return intBitSet;
    }

    @Override
    public String toString(){
        IntIterator iter = roar.getIntIterator();
        StringBuilder sb = new StringBuilder();
        // Writes the first value alone and the rest with a leading comma, so {1,4,9} prints as 1,
        // 4, 9 and an empty set as an empty string.
        if (iter.hasNext()) {
            sb.append(iter.next());
        }
        while(iter.hasNext()) {
            sb.append(", ").append(iter.next());
        }
        return sb.toString();
    }
}
