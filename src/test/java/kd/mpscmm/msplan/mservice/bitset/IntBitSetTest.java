/*
 * Checks the integer bit sets made by BitSetFactory: intersection, union, removal, cardinality and
 * clone independence. It also checks FilterRoaringIntBitSet, a view over a base set that hides
 * excluded rows and passes writes on to a host set.
 */
package kd.mpscmm.msplan.mservice.bitset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mpscmm.msplan.mservice.bitset.impl.FilterRoaringIntBitSet;
import kd.mpscmm.msplan.mservice.bitset.impl.RoaringIntBitSet;

class IntBitSetTest {

    private static IntBitSet of(int... rows) {
        IntBitSet set = BitSetFactory.createIntBitSet();
        for (int row : rows) {
            set.set(row);
        }
        return set;
    }

    /**
     * The assertions compare against ascending lists, so they rely on the iterator yielding rows
     * in ascending order.
     */
    private static List<Integer> rows(IntBitSet set) {
        List<Integer> rows = new ArrayList<>();
        for (Iterator<Integer> it = set.iterator(); it.hasNext(); ) {
            rows.add(it.next());
        }
        return rows;
    }

    @Test
    void setOperationsAndClone() {
        IntBitSet a = of(1, 3, 5, 7);
        // Taken before any change, so the copy keeps {1, 3, 5, 7}.
        IntBitSet copy = a.clone();
        // {1, 3, 5, 7} AND {3, 5, 9} gives {3, 5}. OR {0} then gives {0, 3, 5}, and removing 5
        // leaves {0, 3}.
        a.and(of(3, 5, 9));
        assertEquals(List.of(3, 5), rows(a));
        a.or(of(0));
        a.remove(5);
        assertEquals(List.of(0, 3), rows(a));
        assertEquals(2, a.cardinate());
        assertTrue(copy.get(7));
        assertEquals(4, copy.cardinate());
    }

    @Test
    void filteredViewWritesThroughAndSkipsRemovedRows() {
        RoaringIntBitSet host = (RoaringIntBitSet) of(1, 2, 3, 4);
        // The view covers rows 1 to 4 but hides row 2, and host is a separate set.
        FilterRoaringIntBitSet view = new FilterRoaringIntBitSet(of(1, 2, 3, 4), Collections.singleton(2), host);
        view.set(4);
        view.remove(1);
        assertFalse(host.get(1));
        // Row 1 is removed and row 2 is hidden, so iteration shows 3 and 4. cardinate still gives
        // 3, the count including hidden row 2.
        assertEquals(List.of(3, 4), rows(view));
        assertEquals(3, view.cardinate());
    }

    @Test
    void filteredViewSkipsRowsTheFilterRejects() {
        // With no exclusions the view shows the base rows 1 and 3, not the host's 2 and 4.
        FilterRoaringIntBitSet view = new FilterRoaringIntBitSet(of(1, 3), null, (RoaringIntBitSet) of(1, 2, 3, 4));
        assertEquals(List.of(1, 3), rows(view));
    }
}
