/*
 * Checks IntProgression and IntRange by their behaviour. It covers how the last value is trimmed
 * to what the step can reach, and where iteration stops, including at Integer.MAX_VALUE and on
 * empty progressions. It also covers how empty and non-empty ranges compare, hash and print. The
 * list helper drains any Iterable into an ArrayList so that a whole sequence can be checked with
 * one assertEquals.
 */
package app.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IntProgressionTest {
    /**
     * The for-each loop calls hasNext before every next and unboxes each element, so an iterator
     * that runs one step too far shows up here as an extra element or an exception.
     */
    static List<Integer> list(Iterable<Integer> p) {
        List<Integer> out = new ArrayList<>();
        for (int i : p) {
            out.add(i);
        }
        return out;
    }

    @Test
    public void lastIsTrimmedToTheLastReachableValue() {
        // From 0 toward 10 by 3 the reachable values are 0, 3, 6 and 9; the next one, 12, passes
        // 10, so last is 9 rather than the given end.
        assertEquals(9, new IntProgression(0, 10, 3).last);
        assertEquals(Arrays.asList(0, 3, 6, 9), list(new IntProgression(0, 10, 3)));
        // Descending works the same way: 10, 7, 4 and 1 are reached, and the next value, -2,
        // passes 0, so last is 1.
        assertEquals(1, new IntProgression(10, 0, -3).last);
        assertEquals(Arrays.asList(10, 7, 4, 1), list(new IntProgression(10, 0, -3)));
        // With a positive step and a start above the end, nothing is reachable, yet last is still
        // the given end, 2.
        assertEquals(2, new IntProgression(5, 2, 1).last);
        // A zero step is refused, and so is Integer.MIN_VALUE, whose negation overflows back to
        // itself in int arithmetic.
        assertThrows(IllegalArgumentException.class, () -> new IntProgression(0, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> new IntProgression(0, 1, Integer.MIN_VALUE));
    }

    @Test
    public void iterationStopsExactlyAtLast() {
        // The range ends at Integer.MAX_VALUE, where one more increment would wrap to
        // Integer.MIN_VALUE; getting exactly two elements means iteration ends at last and does
        // not wrap around.
        assertEquals(Arrays.asList(Integer.MAX_VALUE - 1, Integer.MAX_VALUE),
                list(new IntRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE)));
        // A one-element range yields its only value; after that, hasNext is false and next throws
        // NoSuchElementException, as the Iterator contract requires.
        Iterator<Integer> it = new IntRange(1, 1).iterator();
        assertEquals(1, (int) it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        // A negative step from 1 up to 5 reaches nothing, so the iterator is exhausted from the
        // start.
        Iterator<Integer> empty = new IntProgression(1, 5, -1).iterator();
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::next);
    }

    @Test
    public void emptyRangesAreEqual() {
        // A start above the end gives an empty range that yields no elements.
        assertTrue(new IntRange(1, 0).isEmpty());
        assertTrue(list(new IntRange(1, 0)).isEmpty());
        // Empty ranges are equal whatever their bounds, and an empty range hashes to -1.
        assertEquals(new IntRange(1, 0), new IntRange(9, -9));
        assertEquals(-1, new IntRange(9, -9).hashCode());
        assertEquals(new IntRange(1, 3), new IntRange(1, 3));
        assertEquals(new IntRange(1, 3).hashCode(), new IntRange(1, 3).hashCode());
        assertNotEquals(new IntRange(1, 3), new IntRange(1, 4));
        // A non-empty range differs from an empty one with the same start.
        assertNotEquals(new IntRange(1, 3), new IntRange(1, 0));
        // A range and a progression with step 1 over the same values still compare unequal.
        assertNotEquals(new IntRange(1, 3), new IntProgression(1, 3, 1));
        // toString prints the bounds as start..end.
        assertEquals("1..3", new IntRange(1, 3).toString());
    }
}
