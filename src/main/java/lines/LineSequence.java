package lines;

import java.io.BufferedReader;
import java.util.Iterator;

import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;

/** The lines of a reader, read as they are iterated. */
public final class LineSequence implements Sequence<String> {
    private final BufferedReader reader;

    public LineSequence(final int flags, final BufferedReader reader) {
        this.reader = reader;
    }

    @Override
    public Iterator<String> iterator() {
        return TextStreamsKt.lineSequence(reader).iterator();
    }
}
