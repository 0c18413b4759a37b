package com.valnomex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valnomex.app";
    public static final String BASE_URL = "https://backend.example:8443";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.3.2";
}
