/*
 * Inclusive integer range built on IntProgression, where any range whose first exceeds its last
 * counts as empty.
 */
package intrange;

/** A range of values of type `Int`. */
public final class IntRange extends IntProgression {
    /**
     * Start 1 and end 0 make first greater than last, so this range is empty.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public final boolean equals(Object other) {
        // Every empty range equals every other, so 5..2 equals 1..0. Step is not compared.
        return other instanceof IntRange &&
                (isEmpty() && ((IntRange) other).isEmpty() ||
                        first == ((IntRange) other).first &&
                                last == ((IntRange) other).last);
    }

    @Override
    public final int hashCode() {
        // All empty ranges hash to -1, which keeps hashing consistent with the equality that
        // treats them as one.
        return isEmpty() ? -1 : (31 * first + last);
    }

    @Override
    public final boolean isEmpty() {
        return first > last;
    }

    @Override
    public final String toString() {
        return first + ".." + last;
    }
}
