package com.ae.portal;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.vl6prod.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vl6prodProd";
  public static final String FLAVOR_app = "vl6prod";
  public static final String FLAVOR_environment = "prod";
  public static final int VERSION_CODE = 4071;
  public static final String VERSION_NAME = "1.0.79";
  public static final String agentChannelName = "";
  public static final Boolean localStaticResource = Boolean.TRUE;
  public static final Boolean shouldInterceptRequest = Boolean.FALSE;
  public static final String analyticsAppkey = "";
  public static final boolean isLight = false;
  public static final String wlCode = "vl6";
  public static final String Product = "vl6";
  public static final String WRAP_URL;
  public static final String agentid;
  public static final boolean useSLEDomain;

  static {
    WRAP_URL = "";
    agentid = "";
    useSLEDomain = Boolean.parseBoolean("false");
  }
}
