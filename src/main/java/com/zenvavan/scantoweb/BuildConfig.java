package com.zenvavan.scantoweb;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zenvavan.scantoweb";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "6.1.12";

  public static final int VERSION_CODE = 662;
}
