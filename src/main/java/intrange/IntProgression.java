package intrange;

/** Progression of `Int` values from [first] to [last] by [step]. */
public class IntProgression {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(final int start, final int endInclusive, final int step) {
        this.first = start;
        this.last = endInclusive;
        this.step = step;
    }

    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }
}
