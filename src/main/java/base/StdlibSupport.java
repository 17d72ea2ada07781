package base;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kotlin.ResultKt;

/** Standard-library helpers called from the Java sources. */
public final class StdlibSupport {
    private StdlibSupport() {}

    /** Writes [text] to [out] in [charset]. */
    public static void writeText(final OutputStream out, final String text, final Charset charset) throws IOException {
        out.write(text.getBytes(charset));
    }

    /** Wraps [exception] as a failed Result value. */
    public static Object createFailure(final Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
