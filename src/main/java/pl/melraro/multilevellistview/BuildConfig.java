package pl.melraro.multilevellistview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "pl.melraro.multilevellistview";
  public static final String BUILD_TYPE = "debug";
}
