package com.fenvolia.zgi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean PLAY_ASSET_DELIVERY = true;
  public static final String APPLICATION_ID = "com.qualetra.zgs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liveMonolithic";
  public static final String FLAVOR_asset = "monolithic";
  public static final String FLAVOR_flavor = "live";
  public static final int VERSION_CODE = 1007057;
  public static final String VERSION_NAME = "1.7.57";
}
