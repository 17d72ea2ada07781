/*
 * Hands out the calling thread's ThreadLocalRandom on each call and keeps no state of its own.
 */
package random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** Random source using [ThreadLocalRandom]. */
public final class ConcurrentRandomSource extends RandomSourceBase {
    @Override
    public final Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
