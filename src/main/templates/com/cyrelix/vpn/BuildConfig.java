package com.cyrelix.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyrelix.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String ANDROID_CLIENT_SECRET = "";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final boolean IS_SANDBOX = false;
  public static final String APP_WEBSITE_URL = "https://cyrelix.example";
  public static final int VERSION_CODE = 317;
  public static final String VERSION_NAME = "3.0.317";
}
