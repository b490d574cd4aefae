package com.solritra.murglar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solritra.murglar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
  public static final int VERSION_CODE = 165;
  public static final String VERSION_NAME = "1.8.1_165_stable";
  public static final String serverUrl = "https://server.example";
}
