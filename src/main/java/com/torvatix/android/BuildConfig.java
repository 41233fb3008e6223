package com.torvatix.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.torvatix.android";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1-poc";
    // Pre-fills the server screen; an address entered in ServerActivity
    // overrides it (saved in SharedPreferences).
    public static final String DEFAULT_SERVER_HOST = "203.0.113.1";
}
