/*
 * Reads, writes and removes one user-agent string in the preferences file named after the app's
 * package, the same file ReferrerPreference reads. safeGet returns an empty string while nothing
 * is stored. Writes use apply, so they are saved in the background while reads in the same process
 * already see them.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The WebView user agent, stored in the app's preferences.
 */
final class UserAgentPreference {

    private static final String KEY_USER_AGENT = "OMOTENASHI_USER_AGENT";

    private UserAgentPreference() {
    }

    static void delete() {
        getPreferences().edit().remove(KEY_USER_AGENT).apply();
    }

    static void set(@NonNull String userAgent) {
        getPreferences().edit().putString(KEY_USER_AGENT, userAgent).apply();
    }

    @NonNull
    static String safeGet() {
        return getPreferences().getString(KEY_USER_AGENT, "");
    }

    @NonNull
    private static SharedPreferences getPreferences() {
        final Context context = Component.getInstance().getContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
