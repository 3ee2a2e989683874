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
        // The progression is empty when first already lies beyond last in the step's
        // direction.
        boolean ascending = step > 0;
        boolean empty;
        if (!ascending) {
            empty = first < last;
        } else {
            empty = first > last;
        }

        hasMore = !empty;
        // An empty progression starts at last, so nextInt throws right away
        next = empty ? last : first;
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
