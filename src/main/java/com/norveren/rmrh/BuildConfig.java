package com.norveren.rmrh;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norveren.rmrh";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 510;
  public static final String VERSION_NAME = "5.1.0";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "30303045374644";
}
