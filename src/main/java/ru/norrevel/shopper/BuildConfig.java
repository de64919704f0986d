package ru.norrevel.shopper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.norrevel.shopper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 320;
  public static final String VERSION_NAME = "2.2.6";
  public static final String VERSION_CLEAR = "2.2.6";
  public static final String ENDPOINT = "https://service.example/api/v2/";
}
