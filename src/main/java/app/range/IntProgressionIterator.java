package app.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator
        extends IntIterator {
    public final int step;
    public final int last;
    public boolean hasMore;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        super();
        this.step = step;
        this.last = last;
        // condition2 means the progression is empty: first already lies beyond last in the step's
        // direction.
        boolean ascending = step > 0;
        boolean condition2;
        if (!ascending) {
            condition2 = first < last;
        } else {
            condition2 = first > last;
        }

        hasMore = !condition2;
        // An empty progression starts at last, so nextInt throws right away
        next = condition2 ? last : first;
    }

    @Override
    public final boolean hasNext() {
        return hasMore;
    }

    @Override
    public final int nextInt() {
        int value = next;
        // Iteration stops exactly at last, which IntProgression makes reachable, so next never
        // steps past it.
        if (value == last) {
            if (!hasMore) {
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            next += step;
        }
        return value;
    }
}
