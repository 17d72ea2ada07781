package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/** A sequence seen as an Iterable, for Java's for-each loop. */
public final class SequenceIterable implements Iterable<Object> {
    private final Sequence<?> sequence;

    public SequenceIterable(final Sequence<?> sequence) {
        this.sequence = sequence;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Object> iterator() {
        return (Iterator<Object>) sequence.iterator();
    }
}
