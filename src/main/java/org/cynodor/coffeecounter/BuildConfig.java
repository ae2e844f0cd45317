package org.cynodor.coffeecounter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "org.cynodor.coffeecounter";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.9.5";
  public static final String ApiUrl = System.getProperty("coffeecounter.apiUrl", "https://tally.example/api/2");
  public static final long ScanDelay = 5000L;
  public static final String NfcTagFormat = "application/json";
}
