/*
 * Hands out IntBitSet instances, each a new empty RoaringIntBitSet.
 */
package kd.mpscmm.msplan.mservice.bitset;

import kd.mpscmm.msplan.mservice.bitset.impl.RoaringIntBitSet;

public abstract class BitSetFactory {

    public static IntBitSet createIntBitSet() {
        return new RoaringIntBitSet();
    }
}
