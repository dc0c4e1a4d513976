package com.renrolor.diafilms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.renrolor.diafilms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "diafilms";
  public static final int VERSION_CODE = 17025;
  public static final String VERSION_NAME = "1.7.25";
}
