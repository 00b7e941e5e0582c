package com.renbetro.client.user;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renbetro.client.user";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "_005";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "";
}
