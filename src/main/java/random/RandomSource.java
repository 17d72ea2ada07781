package random;

import platform.ApiLevel;

/** Default random source, chosen by the platform API level. */
public abstract class RandomSource {
    public static final RandomSourceBase DEFAULT;
    
    static {
        // ApiLevel.value may be null; null and levels of 34 or more both pick
        // ConcurrentRandomSource.
        Integer level = ApiLevel.value;
        // Below API level 34 a per-thread Random is used.
        if (level != null && level < 34) {
            DEFAULT = new ThreadLocalSource();
        } else {
            DEFAULT = new ConcurrentRandomSource();
        }
    }

    public RandomSource() {}
}
