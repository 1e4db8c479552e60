package jp.zenvanex.omotenashi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.zenvanex.omotenashi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "push";
    public static final int VERSION_CODE = 40400;
    public static final String VERSION_NAME = "4.4.0";

    // Fields from product flavor: push
    public static final String EDITION_NAME = "P";
    public static final String SERVER_URL_PROD = "https://api.sdk.example/api/v1";
    public static final String SERVER_URL_STG = "https://stg-api.sdk.example/api/v1";
}
