package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The install referrer stored in the app's preferences; "" while none is stored.
 */
final class ReferrerPreference {

    private static final String KEY_REFERRER = "OMOTENASHI_INSTALL_REFERRER";

    private ReferrerPreference() {
    }

    @NonNull
    static String safeGet() {
        final Context context = Component.getInstance().getContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(KEY_REFERRER, "");
    }
}
