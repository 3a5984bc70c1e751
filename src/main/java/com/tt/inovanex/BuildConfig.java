package com.tt.inovanex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "inovanex.pushradio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "inovanex";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "5.0.8";
}
