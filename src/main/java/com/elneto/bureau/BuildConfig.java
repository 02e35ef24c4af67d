package com.elneto.bureau;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elneto.bureau";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorProduction";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.8";
  public static final String APP_URL = "app.example";
  public static final String YW_APP_KEY = "YOUR_YW_APP_KEY";
}
