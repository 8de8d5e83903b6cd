package com.gallanor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.trane.pivot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "traneCommercial";
  public static final int VERSION_CODE = 10108010;
  public static final String VERSION_NAME = "1.8.1";
}
