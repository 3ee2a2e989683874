/*
 * Arithmetic sequence of ints that runs from first toward last in steps of step and is iterated by
 * IntProgressionIterator. The constructor rejects a zero step and Integer.MIN_VALUE, then moves
 * the end back onto the last value that start can actually reach, so iteration can stop exactly at
 * last.
 */
package app.range;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public class IntProgression
        implements Iterable<Integer>, KMappedMarker {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        super();
        
        if (step == 0) throw new IllegalArgumentException("Step must be non-zero.");
        if (step == Integer.MIN_VALUE) throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        
        first = start;
        // Move the end onto the last value actually reachable from start by step
        if (step > 0) {
            if (start < endInclusive) {
                int mod = (endInclusive % step);
                // Java's % keeps the sign of the dividend, so adding step maps each remainder into
                // 0..step-1.
                if (mod < 0) {
                    mod += step;
                }
                int startMod = (start % step);
                if (startMod < 0) {
                    startMod += step;
                }
                
                mod = (mod - startMod) % step;
                if (mod < 0) {
                    mod += step;
                }
                
                // Example: start 0, end 10, step 3 gives remainders 1 and 0, so the end drops by 1
                // to 9.
                endInclusive -= mod;
            }
        } else if (step < 0) {
            if (start > endInclusive) {
                int stepSize = -step;
                int mod = start % stepSize;
                if (mod < 0) {
                    mod += stepSize;
                }
                int endMod = endInclusive % stepSize;
                if (endMod < 0) {
                    endMod += stepSize;
                }
                
                mod = (mod - endMod) % stepSize;
                if (mod < 0) {
                    mod += stepSize;
                }
                
                // Example: start 10, end 0, step -3 gives remainders 1 and 0, so the end rises to
                // 1, giving 10, 7, 4, 1.
                endInclusive += mod;
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        last = endInclusive;
        this.step = step;
    }
    
    @Override
    public final Iterator iterator() {
    	return new IntProgressionIterator(first, last, step);
    }
}
