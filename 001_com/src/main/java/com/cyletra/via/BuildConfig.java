package com.cyletra.via;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.cyletra.via";
    public static final String BUILD_TYPE = "release";
    public static final String REVISION = "2410221";
    public static final String YEAR = "2024";
    public static final String VERSION_NAME = "4.7.0";
    public static final int VERSION_CODE = 38;
}
