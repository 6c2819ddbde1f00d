/*
 * Checks that integer ranges and stepped progressions iterate from first toward last, inclusive
 * and in either direction, and that empty ranges yield nothing and compare equal to each other.
 */
package util.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IntRangeTest {

    @Test
    public void rangesIterateFirstToLastInclusive() {
        assertEquals(Arrays.asList(2, 3, 4), toList(RangesKt.rangeTo(2, 4)));
        assertEquals(Collections.singletonList(7), toList(new IntRange(7, 7)));
        // With step 3 from 1 the values are 1, 4, 7; the next value, 10, passes 8, so the bound
        // itself is never produced.
        assertEquals(Arrays.asList(1, 4, 7), toList(new IntProgression(1, 8, 3)));
        assertEquals(Arrays.asList(10, 7, 4, 1), toList(new IntProgression(10, 1, -3)));
        assertEquals(5, RangesKt.max(2, 5));
        assertEquals(2, RangesKt.min(2, 5));
    }

    @Test
    public void emptyRangesYieldNothingAndAreAllEqual() {
        // A first value greater than the last makes the range empty.
        IntRange empty = new IntRange(5, 4);
        Iterator<Integer> it = empty.iterator();
        assertFalse(it.hasNext());
        try {
            it.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
        // Empty ranges equal each other whatever their bounds, and their hash codes match.
        assertEquals(new IntRange(1, 0), empty);
        assertEquals(new IntRange(1, 0).hashCode(), empty.hashCode());
        assertNotEquals(new IntRange(1, 2), new IntRange(1, 3));
    }

    /**
     * The for-each loop collects the values through the progression's iterator.
     */
    private static List<Integer> toList(IntProgression progression) {
        List<Integer> list = new ArrayList<>();
        for (int i : progression) {
            list.add(i);
        }
        return list;
    }
}
