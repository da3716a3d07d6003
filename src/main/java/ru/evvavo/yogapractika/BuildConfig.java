package ru.evvavo.yogapractika;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.evvavo.yogapractika.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1.2";
  // Fields from product flavor: lite
  public static final boolean LITE = true;
}
