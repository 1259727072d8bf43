package com.garsavan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.garsavan";
  public static final String BUILD_TYPE = "release";
  public static final String GARSAVAN_GATEWAY_URL_PROD = "https://api-global-gateway.prod.vendor.example";
  public static final String GARSAVAN_GATEWAY_URL_DEV = "https://api-global-gateway.dev.vendor.example";
  public static final String SDK_VERSION_NAME = "2.5.2";
  public static final long SDK_BUILD_TIMESTAMP = 1787662051921L;
  public static final String AXIOM_DEBUG_TOKEN_PROD = "YOUR_AXIOM_TOKEN_PROD";
  public static final String AXIOM_DEBUG_DATASET_PROD = "garsavan-prod-eu-services";
  public static final String AXIOM_DEBUG_TOKEN_DEV = "YOUR_AXIOM_TOKEN_DEV";
  public static final String AXIOM_DEBUG_DATASET_DEV = "garsavan-dev-services";
  public static final String AXIOM_DEBUG_URL = "https://eu-central-1.aws.edge.axiom.co";
}
