package com.dorletec.gojuge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorletec.gojuge";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "25.12.11";
  public static final int VERSION_CODE = 3;
}
