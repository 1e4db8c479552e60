/*
 * Keeps one process-wide instance, created by setUp and cleared by tearDown, holding the
 * application context, a Preference built from it, a mutable map of LTV parameters and an optional
 * debug listener. Callers reach it through getInstance, which throws IllegalStateException until
 * setUp has run, so isInitialized lets code check first. The static methods are synchronized on
 * the class; the instance getters and the listener setter are not.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the SDK state between setUp and tearDown: the application context, the stored
 * preferences, the LTV parameters collected by addParameter and the debug listener.
 */
public final class Component {

    @Nullable
    private static Component sInstance;

    @NonNull
    private final Context mContext;
    @NonNull
    private final Preference mPreference;
    @NonNull
    private final Map<String, String> mTemporaryLtvParams = new HashMap<>();
    @Nullable
    private DebugApiListener mDebugListener;

    private Component(@NonNull Context context) {
        // Only the application context is kept, so the instance holds no Activity, and the
        // Preference is built from that same context.
        mContext = context.getApplicationContext();
        mPreference = new Preference(mContext);
    }

    static synchronized void setUp(@NonNull Context context) {
        // A second setUp replaces the instance, dropping any collected LTV parameters and the
        // debug listener.
        sInstance = new Component(context);
    }

    static synchronized void tearDown() {
        sInstance = null;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    @NonNull
    public static synchronized Component getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return sInstance;
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    @NonNull
    public Preference getPreference() {
        return mPreference;
    }

    @NonNull
    public Map<String, String> getTemporaryLtvParams() {
        // The live map is returned rather than a copy, so what callers put in or remove shows up
        // here.
        return mTemporaryLtvParams;
    }

    @Nullable
    public DebugApiListener getDebugListener() {
        return mDebugListener;
    }

    public void setDebugListener(@Nullable DebugApiListener listener) {
        mDebugListener = listener;
    }
}
