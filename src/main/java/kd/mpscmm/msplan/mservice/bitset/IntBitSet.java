/*
 * Set of int indexes with membership tests, in-place intersection and union, a count, iteration
 * and copying.
 */
package kd.mpscmm.msplan.mservice.bitset;

import java.util.Iterator;

public interface IntBitSet {

    public void set(int index);

    public boolean get(int index);

    public void remove(int index);

    public void and(IntBitSet another);

    public void or(IntBitSet another);

    public int cardinate();

    public Iterator<Integer> iterator();

    public IntBitSet clone();
}
