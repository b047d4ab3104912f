package com.quavorio.fs18;

public final class BuildConfig {
    public static final int AMAZON_TEST_FARM = 0;
    public static final String APPLICATION_ID = "com.quavorio.fs18.google";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int ENABLE_FIREBASE_ANALYTICS = 1;
    public static final int ENABLE_GPG_CPP = 0;
    public static final String FLAVOR = "googleOES3";
    public static final String FLAVOR_oes = "OES3";
    public static final String FLAVOR_store = "google";
    public static final int VERSION_CODE = 24301501;
    public static final String VERSION_NAME = "1.5.0.0 - Google - OES3";
}
