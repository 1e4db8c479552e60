/*
 * Config implementation that looks a key up in the application's manifest meta-data first and
 * falls back to values registered through set. All state is static, so every instance shares the
 * cached ApplicationInfo, the cache of manifest values, the defaults and the debug flag.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DefaultConfig implements Config {

    private static final Map<String, String> sDefaultValues = new ConcurrentHashMap<>();
    private static boolean sIsDebugMode = false;
    @Nullable
    private static ApplicationInfo mCachedInfo;
    @NonNull
    private final static Map<String, String> mCachedPair = new ConcurrentHashMap<>();

    public DefaultConfig() {
    }

    @Nullable
    private String getFromManifest(@NonNull final String key) {
        final Context context = Component.getInstance().getContext();
        try {
            if (mCachedInfo == null) {
                mCachedInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            OmoteLog.e(e.getMessage());
        }

        // Missing <meta-data> is treated as a setup error and throws, even for keys that have a
        // default registered through set.
        if (mCachedInfo.metaData == null) {
            throw new InvalidSettingException(key,
                    "AndroidManifest.xml: <meta-data> is missing in <application>...</application>. (%s)");
        }

        String value = mCachedPair.get(key);
        if (value != null) {
            OmoteLog.v("Get config value from cached pair. (%s: %s)", key, value);
            return value;
        }

        value = mCachedInfo.metaData.getString(key);
        if (value != null) {
            OmoteLog.v("Get config value from manifest. (%s: %s)", key, value);
            mCachedPair.put(key, value);
            return value;
        }

        return null;
    }

    /**
     * @see Config#get(String)
     */
    @Override
    @Nullable
    public String get(@NonNull final String key) {
        final String fromManifest = getFromManifest(key);
        // A manifest value always wins. For example, after set("K", "a"), a manifest entry K=b
        // makes get("K") return "b".
        return fromManifest == null ? sDefaultValues.get(key) : fromManifest;
    }

    /**
     * @see Config#isDebugMode()
     */
    @Override
    public boolean isDebugMode() {
        return sIsDebugMode;
    }

    /**
     * @see Config#set(String, String)
     */
    @Override
    public void set(@NonNull final String key, @NonNull final String value) {
        // The value only comes back from get when the manifest has no entry for the key.
        sDefaultValues.put(key, value);
    }

    /**
     * @see Config#setDebugMode(boolean)
     */
    @Override
    public void setDebugMode(final boolean isDebugMode) {
        sIsDebugMode = isDebugMode;
    }
}
