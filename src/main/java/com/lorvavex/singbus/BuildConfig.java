package com.lorvavex.singbus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvavex.singbus";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.10.130";
  public static final int VERSION_CODE = 197;
}
