package com.cytalia.via;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "com.cytalia.via";
  public final static String BUILD_TYPE = "release";
  public final static String VERSION_NAME = "4.7.9";
  public final static int VERSION_CODE = 50;
  public final static String REVISION = "2610144";
  public final static String YEAR = "2026";
}
