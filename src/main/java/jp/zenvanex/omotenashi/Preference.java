package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.InvalidParameterException;
import java.util.UUID;

/**
 * Sdkの状態を保持するクラス.
 * <p>
 * ・AppViewerId <br /> ・Omotenashi API 通信の有効/無効
 */
public class Preference {
    /**
     * モテナシIDの保存先.
     */
    private static final String APP_PERSISTENT_NAME = "omo";

    /**
     * <p>
     * 保存キー.
     */
    private static final String KEY_UUID = "OMOTENASHI_UUID";
    /**
     * The viewer id and the request flag live in the file named after the app package; the UUID
     * lives in "omo". Clearing one file leaves the other untouched.
     */
    private static final String KEY_APP_VIEWER_ID = "OMOTENASHI_APP_VIEWER_ID";
    private static final String KEY_REQUEST_ENABLED = "OMOTENASHI_API_REQUEST_ENABLED";

    /**
     * KonectSDKの保存先.
     */
    private static final String PREFERENCES_NAME_FELLO = "com_unicon_ltd_konect_sdk_push";
    /**
     * Kept in its own preferences file under the name above; reads as true until it is written.
     */
    private static final String KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled";

    /**
     * This sandbox flag is for Sandbox.
     */
    private boolean mIsSandbox;

    @NonNull
    private final Context mContext;

    Preference(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Set up sandbox flag.
     *
     * @param isEnabled sandbox flag.
     */
    public void setSandbox(boolean isEnabled) {
        // Held only in memory, so each new Preference starts with sandbox off.
        mIsSandbox = isEnabled;
    }

    /**
     * Return sandbox flag.
     *
     * @return Return true if sandbox mode.
     */
    public boolean isSandbox() {
        return mIsSandbox;
    }

    /**
     * Get OMOTENASHI id. (UUID)
     *
     * @return The value of OMOTENASHI_UUID. Generate new UUID if it is the first time.
     */
    @NonNull
    public String getOmotenashiId() {
        // Generated on the first call and stored. apply() updates the in-memory copy at once, so
        // later calls in the same process return the same id before the disk write ends.
        String id = getPersistentSharedPreferences().getString(KEY_UUID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            getPersistentSharedPreferences().edit().putString(KEY_UUID, id).apply();
        }

        return id;
    }

    /**
     * Get AppViewerId stored SharedPreference.
     *
     * @return AppViewerId. If no AppViewerId is stored in SharedPreference, return empty String
     * ("").
     */
    @NonNull
    public String getAppViewerId() {
        String viewerId = getAppSharedPreferences().getString(KEY_APP_VIEWER_ID, null);
        // An empty string means no stored id; setAppViewerId never stores "".
        if (viewerId == null) {
            return "";
        } else {
            return viewerId;
        }
    }

    /**
     * Set OMOTENASHI_APP_VIEWER_ID.
     *
     * @param appViewerId The AppViewerId. Throws InvalidParameterException if you set null or
     *                    empty String.
     */
    public void setAppViewerId(@Nullable String appViewerId) {
        // Throws instead of clearing; removing the value is done by deleteAppViewerId.
        if (appViewerId == null || appViewerId.isEmpty()) {
            OmoteLog.e("AppViewerId が null または空なので SharedPreference に書き込みません。");
            throw new InvalidParameterException("AppViewerId が null または空なので SharedPreference に書き込みません。");
        } else {
            OmoteLog.i("AppViewerId[%s] を SharedPreference に書き込みます。", appViewerId);
            getAppSharedPreferences().edit().putString(KEY_APP_VIEWER_ID, appViewerId).apply();
        }
    }

    /**
     * Delete AppViewerID from SharedPreference.
     */
    public void deleteAppViewerId() {
        OmoteLog.i("AppViewerId を SharedPreference から削除します。");
        getAppSharedPreferences().edit().remove(KEY_APP_VIEWER_ID).apply();
    }

    /**
     * Return ApiRequestEnable.
     *
     * @return ApiRequest will not be sent(make request, send disable...) if it's false.
     */
    public boolean isRequestEnabled() {
        // Defaults to true, so requests are sent until this is turned off.
        return getAppSharedPreferences().getBoolean(KEY_REQUEST_ENABLED, true);
    }

    /**
     * Set Omotenashi API communications enable/disable.
     *
     * @param isEnabled if false, makes no communication with server.
     */
    public void setRequestEnabled(boolean isEnabled) {
        // apply() writes to disk later, but isRequestEnabled sees the new value at once.
        getAppSharedPreferences().edit().putBoolean(KEY_REQUEST_ENABLED, isEnabled).apply();

        if (isEnabled) {
            OmoteLog.i("Omotenashi 通信の設定を ON に切り替えました。");
        } else {
            OmoteLog.i("Omotenashi 通信の設定を OFF に切り替えました。");
        }
    }

    @NonNull
    private SharedPreferences getAppSharedPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(),
                Context.MODE_PRIVATE);
    }

    @NonNull
    private SharedPreferences getPersistentSharedPreferences() {
        return mContext.getSharedPreferences(APP_PERSISTENT_NAME, Context.MODE_PRIVATE);
    }

    public void setNotificationsEnabled(boolean enabled) {
        getFelloSharedPreferences().edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean isNotificationsEnabled() {
        return getFelloSharedPreferences().getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    @NonNull
    private SharedPreferences getFelloSharedPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_NAME_FELLO, Context.MODE_PRIVATE);
    }

}
