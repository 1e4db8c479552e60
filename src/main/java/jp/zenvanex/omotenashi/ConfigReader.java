/*
 * Reads the app ID and app options from the injected Config and strips their value prefixes. When
 * a key is absent, it logs an error and returns an empty string.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

final class ConfigReader {

    private static final String PREFIX_APP_ID = "appid_";
    private static final String PREFIX_APP_OPTION = "opt_";
    @NonNull
    private final Config mConfig;

    public ConfigReader(@NonNull final Config config) {
        mConfig = config;
    }

    @NonNull
    public String getAppId() {
        final String appId = mConfig.get("OMOTENASHI_SDK_APP_ID");

        if (appId == null) {
            OmoteLog.e("%s is not defined in AndroidManifest.xml.", "OMOTENASHI_SDK_APP_ID");
            return "";
        }
        // replace removes every occurrence of the prefix, not just a leading one; for example,
        // "appid_123" becomes "123".
        return appId.replace(PREFIX_APP_ID, "");
    }

    @NonNull
    public String getAppOptions() {
        final String appOptions = mConfig.get("OMOTENASHI_SDK_APP_OPTIONS");

        if (appOptions == null) {
            OmoteLog.e("%s is not defined in AndroidManifest.xml.", "OMOTENASHI_SDK_APP_OPTIONS");
            return "";
        }
        return appOptions.replace(PREFIX_APP_OPTION, "");
    }
}
