package random;

import java.util.Random;

/** Random source backed by a [java.util.Random]. */
public abstract class RandomSourceBase extends RandomSource {
    public abstract Random getRandom();
}
