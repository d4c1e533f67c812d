package com.dortalia.dortalia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortalia.dortalia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fdroid";
  public static final int VERSION_CODE = 2003029000;
  public static final String VERSION_NAME = "20.3.2";
  public static final String ONLINE_SERVICE_HOST = "service.example";
  public static final String ONLINE_SERVICE_PROTOCOL = "https";
  public static final String ONLINE_SERVICE_IS_LOCAL = "false";
  public static final String LAUNCH_MODE = "0";
}
