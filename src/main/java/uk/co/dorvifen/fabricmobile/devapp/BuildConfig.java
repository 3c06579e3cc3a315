package uk.co.dorvifen.fabricmobile.devapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.magazinecloner.yourhome";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yourhome";
  public static final int VERSION_CODE = 14050;
  public static final String VERSION_NAME = "6.2.9";
  public static final String SUPPORT_FORM_APPLICATION_ID = "default";
  public static final Integer BUILD_BATCH_NUMBER = 9;
  public static final String APP_DEEP_LINK_SCHEME = "commagazinecloneryourhome";
}
