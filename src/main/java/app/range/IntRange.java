/*
 * Progression with step 1, so last always equals the given end. Every empty range, where first
 * exceeds last, equals every other empty range and hashes to -1. Non-empty ranges compare and hash
 * by first and last.
 */
package app.range;

public final class IntRange extends IntProgression {

    static {
        new IntRange(1, 0);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            if (!isEmpty() || !((IntRange) other).isEmpty()) {
                if (first != ((IntRange) other).first || last != ((IntRange) other).last) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // Example: 2..5 hashes to 2*31+5 = 67.
        return (first * 31) + last;
    }

    public final boolean isEmpty() {
        return first > last;
    }

    @Override
    public final String toString() {
        return first + ".." + last;
    }

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }
}
