package com.renravel.zbim;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.renravel.zbim";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "1.3.0";
  // Field from default config.
  public static final int VER_BUILD = 86;
  // Field from default config.
  public static final int VER_MAJOR = 1;
  // Field from default config.
  public static final int VER_MINOR = 3;
  // Field from default config.
  public static final int VER_REV = 0;
}
