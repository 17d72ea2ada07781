package text;

import kotlin.text.StringsKt;

/** String helpers called from the Java sources. */
public final class StringExtensions {
    private StringExtensions() {}

    /** [s] without the trailing run of [c]. */
    public static String trimEnd(final String s, final char c) {
        return StringsKt.trimEnd(s, c);
    }

    /** [s] without leading and trailing whitespace. */
    public static CharSequence trim(final String s) {
        return StringsKt.trim((CharSequence) s);
    }

    public static boolean contains(final String s, final String part) {
        return s.contains(part);
    }
}
