package com.telvavex.platt;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telvavex.platt";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 93;
    public static final String VERSION_NAME = "6.63";
}
