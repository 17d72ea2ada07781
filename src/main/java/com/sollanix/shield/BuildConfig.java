package com.sollanix.shield;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sollanix.shield";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.5.2";
}
