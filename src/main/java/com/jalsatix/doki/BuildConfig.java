package com.jalsatix.doki;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.jalsatix.doki";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2020.10.27.2026";
    public static final int VERSION_CODE = 102;
}
