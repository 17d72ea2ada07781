package random;

import java.util.Random;

/** Random source that keeps one [Random] per thread. */
public final class ThreadLocalSource extends RandomSourceBase {
    public final RandomThreadLocal threadLocal = new RandomThreadLocal();

    @Override
    public final Random getRandom() {
        // Returns the Random held for the calling thread.
        return threadLocal.get();
    }
}
