package platform;

import android.os.Build;

/** The Android API level the code runs on; null off Android. */
public final class ApiLevel {
    public static final Integer value;

    static {
        Integer level;
        try {
            level = Build.VERSION.SDK_INT;
        } catch (final Throwable offAndroid) {
            level = null;
        }
        value = level;
    }

    private ApiLevel() {}
}
