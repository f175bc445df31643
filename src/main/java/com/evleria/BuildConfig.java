package com.evleria;

public final class BuildConfig {
  public BuildConfig() {
  }

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evleria";
  public static final String BUILD_TYPE = "release";
  public static final String APP_ENV = "production";
  public static final String UPDATE_API_URL = "https://cdn.service-one.example/pandora-miniprogram/app-update/prod/config.json";
  public static final String UNIVERSAL_LINK = "https://links.service-three.example/applink/";
  public static final String HEALTH_API_URL = "https://health-api.service-one.example";
  public static final String SHOPPING_API_URL = "https://ecommerce-release.service-two.example/c-bff";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "4.0.0";
  public static final String VITE_TOKEN_ENCRYPTION_IV = "YOUR_TOKEN_ENCRYPTION_IV";
  public static final String VITE_TOKEN_ENCRYPTION_KEY = "YOUR_TOKEN_ENCRYPTION_KEY";
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String PUSHY_UPDATE_STRATEGY = "silentAndLater";
}
