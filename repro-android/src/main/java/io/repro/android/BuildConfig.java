package io.repro.android;

@SuppressWarnings("squid:S2386")
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "io.repro.android";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "5.22.0";
    public static final boolean TESTING = false;
}
