package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

/**
 * The API server's base URL: production, or staging in debug mode. The setting
 * OMOTENASHI_SDK_SERVER_URL (manifest meta-data or Config.set) points it elsewhere.
 */
final class OmoteServerUrl {

    static final String CONFIG_KEY_SERVER_URL = "OMOTENASHI_SDK_SERVER_URL";

    private OmoteServerUrl() {
    }

    @NonNull
    static String getUriString() {
        final Config config = ConfigManager.getDefaultConfig();
        final String url = config.get(CONFIG_KEY_SERVER_URL);
        if (url != null && !url.isEmpty()) {
            return url;
        }
        return config.isDebugMode() ? BuildConfig.SERVER_URL_STG : BuildConfig.SERVER_URL_PROD;
    }
}
