package reflect;

import java.util.Arrays;

/** Checks' helpers (kotlin's own sanitizeStackTrace is package-private). */
public final class Intrinsics {
    private Intrinsics() {}

    /** Drops the frames up to the last one of [classNameToDrop], so the trace starts at its caller. */
    public static <T extends Throwable> T sanitizeStackTrace(final T throwable, final String classNameToDrop) {
        final StackTraceElement[] stack = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stack.length; i++) {
            if (classNameToDrop.equals(stack[i].getClassName())) last = i;
        }
        throwable.setStackTrace(Arrays.copyOfRange(stack, last + 1, stack.length));
        return throwable;
    }
}
