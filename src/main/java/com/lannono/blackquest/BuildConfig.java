package com.lannono.blackquest;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.lannono.blackquest";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.5.9";
    public static final int VERSION_CODE = 509;
    public static final boolean ONDEVICE = true;
}
