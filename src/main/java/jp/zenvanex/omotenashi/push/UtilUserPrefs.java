/*
 * Keeps the push settings in one private SharedPreferences file: the registration ID, whether push
 * notifications are enabled, the sandbox flag and whether to show the confirmation dialog. Each
 * method reopens the file through the held context, so nothing is cached and separate instances
 * see the same values. Writes use apply(), which updates the in-memory copy at once and writes to
 * disk in the background. Turning notifications on or off also reports the change to the server
 * with the stored sandbox flag and sends the result to the push callback.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.EventApiListener;
import jp.zenvanex.omotenashi.Omotenashi;

/**
 * ユーザ設定を取得する処理のまとめ.
 */
class UtilUserPrefs {

    /**
     * Every getter and setter opens the preferences file of this name, so changing it
     * loses all stored values.
     */
    private final String _preferencesName;

    /**
     * Key strings are stored on the device, so renaming any of them orphans values already saved
     * under the old name.
     */
    private static final String PREFERENCE_KEY_REGISTRATIONID = "registrationId";

    /**
     * Key names are read back only by the matching getter in this class.
     */
    private static final String PREFERENCE_KEY_NOTIFICATIONSENABLED = "notificationsEnabled";
    private static final String PREFERENCE_KEY_ISPUSHSANDBOX = "isPushSandbox";
    private static final String PREFERENCE_KEY_ENABLENOTIFICATIONDIALOG = "enableNotificationDialog";

    private Context _context;

    /**
     * The name is fixed whatever context is passed; the context is kept so each call can open
     * the preferences again.
     */
    public UtilUserPrefs(@NonNull Context context) {
        _preferencesName = "com_unicon_ltd_konect_sdk_push";
        _context = context;
    }

    /**
     * 登録IDの取得.
     *
     * @return 保存されている登録ID
     */
    @NonNull
    public String getRegistrationId() {
        SharedPreferences sp = _context.getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
        // Returns an empty string, never null, when no ID has been saved yet.
        return sp.getString(PREFERENCE_KEY_REGISTRATIONID, "");
    }

    /**
     * 登録IDの保存.
     *
     * @param registrationId 登録ID
     */
    public void setRegistrationId(@NonNull String registrationId) {
        SharedPreferences sp = _context.getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREFERENCE_KEY_REGISTRATIONID, registrationId);
        // apply() updates memory first, so a getRegistrationId() call made right after sees the
        // new ID even before the disk write ends.
        editor.apply();
    }

    /**
     * 通知が拒否されているユーザに確認ダイアログを表示するかどうかの設定を取得する。
     *
     * @return true; する, false; しない
     */
    public boolean isEnableNotificationDialog() {

        SharedPreferences sp = _context.getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
        // The default comes from ConfigModel, and a value saved by setEnableNotificationDialog
        // overrides it. For example, config true and saved false gives false; with nothing saved,
        // the config value is returned.
        ConfigModel config = new ConfigModel(_context);
        boolean result = true;
        if (config != null) {
            result = config.getNotificationDialog();
            // contains() separates "never saved" from a saved value, so the config default applies
            // only until the user's choice is stored.
            if (sp.contains(PREFERENCE_KEY_ENABLENOTIFICATIONDIALOG)) {
                result = sp.getBoolean(PREFERENCE_KEY_ENABLENOTIFICATIONDIALOG, result);
            }
        }
        return result;
    }

    /**
     * プッシュ通知の有効設定(アプリ用)を返す.
     *
     * @return true; 有効, false; 無効
     */
    public boolean isNotificationsEnabled() {

        SharedPreferences sp = _context.getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
        // Defaults to true until a value has been saved.
        return sp.getBoolean(PREFERENCE_KEY_NOTIFICATIONSENABLED, true);
    }

    /**
     * サンドボックス判定設定の取得.
     *
     * @return 保存されているサンドボックス判定設定
     */
    public boolean isPushSandbox() {

        SharedPreferences sp = _context.getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
        // Defaults to false until setIsPushSandbox has been called.
        return sp.getBoolean(PREFERENCE_KEY_ISPUSHSANDBOX, false);
    }

    /**
     * 通知が拒否されているユーザに確認ダイアログを表示するかどうかを設定する。
     *
     * @param enable true; する, false; しない
     */
    public void setEnableNotificationDialog(boolean enable) {

        SharedPreferences sp = _context.getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREFERENCE_KEY_ENABLENOTIFICATIONDIALOG, enable);
        editor.apply();
    }

    /**
     * サンドボックス判定設定の保存.
     *
     * @param isPushSandbox サンドボックス判定設定
     */
    public void setIsPushSandbox(boolean isPushSandbox) {

        SharedPreferences sp = _context.getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREFERENCE_KEY_ISPUSHSANDBOX, isPushSandbox);
        editor.apply();
    }

    /**
     * プッシュ通知の有効設定を行う。
     *
     * @param isEnable 設定したい状態
     */
    public void setNotificationsEnabled(boolean isEnable) {

        SharedPreferences sp = _context.getSharedPreferences(_preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PREFERENCE_KEY_NOTIFICATIONSENABLED, isEnable);
        // The local value is saved before the request is made, so it stays stored even if the
        // server call fails; the outcome is only reported through the callback.
        editor.apply();

        // isPushSandbox() reads the flag back from the same file, so the request uses whatever
        // setIsPushSandbox saved last.
        Omotenashi.sendIsEnablePush(isEnable, isPushSandbox(), new EventApiListener() {
            @Override
            public void onRequestResult(boolean isSuccess) {
                // The callback is fetched when the response arrives, not when the request is made,
                // and the boolean outcome is turned into a PushCallback.Result.
                PushInternal.getInstance().getCallback().onNotificationEnableChanged(PushCallback.Result.getResult(isSuccess));
            }
        });
    }

}
