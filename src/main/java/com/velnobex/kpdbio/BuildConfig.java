package com.velnobex.kpdbio;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.velnobex.kpdbio";
    public static final String BUILD_DATE = "03.11.2026";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "2.2.1";
}
