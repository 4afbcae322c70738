package com.garrevik.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garrevik.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30000908;
  public static final String VERSION_NAME = "3.9.8";
}
