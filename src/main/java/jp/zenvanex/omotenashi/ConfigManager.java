/*
 * Builds a single DefaultConfig when the class loads and returns that same instance to every
 * caller, so settings are shared.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

/**
 * Hands out the SDK's one Config.
 */
public final class ConfigManager {

    @NonNull
    private static final Config sDefaultConfig = new DefaultConfig();

    private ConfigManager() {
    }

    @NonNull
    public static Config getDefaultConfig() {
        return sDefaultConfig;
    }
}
