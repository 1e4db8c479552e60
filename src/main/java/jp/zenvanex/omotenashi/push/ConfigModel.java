package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.zenvanex.omotenashi.InvalidSettingException;
import jp.zenvanex.omotenashi.OmoteLog;

/**
 * Reads the push settings from the application's manifest meta-data once, at construction, and
 * exposes them through getters. The constructor takes the notification title from the application
 * label, then setConfig fills in the rest. setConfig throws InvalidSettingException when a
 * required key is missing or malformed, so a successfully constructed instance has a launch
 * activity, both icons and a sender ID. Only the dialog switch is optional.
 */
class ConfigModel {
    //-----------------------------------------------------------------
    //  AndroidManifestのメタデータキーの定義
    //-----------------------------------------------------------------
    //アプリが起動するActivity
    private static final String KEY_LAUNCH_ACTIVITY = "OMOTENASHI_PUSH_LAUNCH_ACTIVITY";
    //プッシュ通知のSenderId
    private static final String KEY_SENDER_ID = "OMOTENASHI_PUSH_SENDER_ID";
    /**
     * Meta-data key for the optional boolean that turns the notification dialog on.
     */
    private static final String KEY_NOTIFICATION_DIALOG = "OMOTENASHI_PUSH_NOTIFICATION_DIALOG";
    // 通知アイコン小
    private static final String KEY_NOTIFICATION_SMALL_ICON = "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON";
    // 通知アイコン大
    private static final String KEY_NOTIFICATION_LARGE_ICON = "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON";
    // アプリが起動するActivity名。
    @Nullable
    private String mLaunchActivity;
    // 通知アイコン(小)
    @DrawableRes
    private int mNotificationSmallIcon = -1; // default value
    // 通知アイコン(大)
    @DrawableRes
    private int mNotificationLargeIcon = -1; // default value

    // プッシュ通知のSenderId
    @Nullable
    private String mSenderId;
    // 通知ダイアログのオン/オフ（デフォルトはオフ）
    private boolean mNotificationDialog = false;
    // 通知ダイアログor通知領域に表示するタイトル（デフォルトはアプリ名）
    @Nullable
    private String mNotificationTitle;

    public ConfigModel(@NonNull Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is required for ai.metaData to be filled; without it the bundle is
            // null.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // 通知ダイアログor通知領域に表示するタイトル
            mNotificationTitle = pm.getApplicationLabel(ai).toString();
            OmoteLog.v("AndroidManifest.xml application android:label defines %s", mNotificationTitle);
            //-----------------------------------------------------------------
            //  モデルの値設定処理
            //-----------------------------------------------------------------
            setConfig(ai);

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(String.format("Package (%s) not found.", context.getPackageName()));
        }
    }

    /**
     * Class name that AppLauncherActivity passes to setClassName. It is non-null once construction
     * succeeds.
     */
    @Nullable
    public String getLaunchActivity() {
        return mLaunchActivity;
    }

    /**
     * 通知領域に表示する際のアイコン(大)
     */
    @DrawableRes
    public int getNotificationLargeIcon() {

        // Drawable resource ID read from the manifest. The -1 initial value is always replaced
        // when construction succeeds, because a missing key throws instead.
        return mNotificationLargeIcon;
    }

    /**
     * 通知領域に表示する際のアイコン(小)
     */
    @DrawableRes
    public int getNotificationSmallIcon() {
        return mNotificationSmallIcon;
    }

    @Nullable
    public String getNotificationTitle() {
        // The application label as returned by the package manager in the constructor.
        return mNotificationTitle;

    }

    @Nullable
    public String getSenderId() {

        return mSenderId;
    }

    public boolean getNotificationDialog() {return mNotificationDialog;}


    /**
     * モデルに設定値を当てはめる
     *
     * @param ai アプリケーション情報
     */
    private void setConfig(@NonNull ApplicationInfo ai) {
        //-----------------------------------------------------------------
        //  モデルの値を設定する
        //-----------------------------------------------------------------
        //アプリが起動するActvityのセット
        //存在しない場合は、例外を投げる
        mLaunchActivity = ai.metaData.getString(KEY_LAUNCH_ACTIVITY);

        // getString returns null both when the key is absent and when the stored value is not a
        // string; either case stops construction.
        if (mLaunchActivity == null) {
            throw new InvalidSettingException(KEY_LAUNCH_ACTIVITY, "is not properly defined in AndroidManifest.xml");
        } else {
            OmoteLog.v("AndroidManifest.xml defines %s = %s", KEY_LAUNCH_ACTIVITY, mLaunchActivity);
        }

        // containsKey only proves the key is present; getInt returns 0 if the stored value is not
        // an int.
        if (ai.metaData.containsKey(KEY_NOTIFICATION_SMALL_ICON)) {
            mNotificationSmallIcon = ai.metaData.getInt(KEY_NOTIFICATION_SMALL_ICON);
            OmoteLog.v("AndroidManifest.xml defines %s = %d", KEY_NOTIFICATION_SMALL_ICON, mNotificationSmallIcon);

        } else {
            throw new InvalidSettingException(KEY_NOTIFICATION_SMALL_ICON, "is not properly defined in AndroidManifest.xml");
        }

        if (ai.metaData.containsKey(KEY_NOTIFICATION_LARGE_ICON)) {
            mNotificationLargeIcon = ai.metaData.getInt(KEY_NOTIFICATION_LARGE_ICON);
            OmoteLog.v("AndroidManifest.xml defines %s = %d", KEY_NOTIFICATION_LARGE_ICON, mNotificationLargeIcon);
        } else {
            throw new InvalidSettingException(KEY_NOTIFICATION_LARGE_ICON, "is not properly defined in AndroidManifest.xml");
        }

        // 通知ダイアログの設定値
        if (ai.metaData.containsKey(KEY_NOTIFICATION_DIALOG)) {
            // A non-boolean value here also yields false from getBoolean, the same as an absent
            // key.
            mNotificationDialog = ai.metaData.getBoolean(KEY_NOTIFICATION_DIALOG);
            OmoteLog.v("AndroidManifest.xml defines %s = %s", KEY_NOTIFICATION_DIALOG, Boolean.toString(mNotificationDialog));
        } else {
            OmoteLog.d("%s is not defined in AndroidManifest.xml", KEY_NOTIFICATION_DIALOG);
            // 未定義の場合はmNotificationDialogのデフォルト値(`false`)を採用する
        }

        // プッシュ通知で利用する senderID をAndroidManifest から取得します
        mSenderId = ai.metaData.getString(KEY_SENDER_ID);
        // A purely numeric android:value is stored in meta-data as a number, and getString returns
        // null for it. The required ID prefix keeps the value a string.
        if (mSenderId == null) {
            throw new InvalidSettingException(KEY_SENDER_ID, "is not properly defined in AndroidManifest.xml");
        }

        // Checks the first two characters for the prefix: ID1234 passes, 1234 fails.
        if (!mSenderId.substring(0, 2).equals("ID")) {
            OmoteLog.e("Wrong specified config(SenderId):" + mSenderId);
            throw new InvalidSettingException(KEY_SENDER_ID, "should begin with 'ID'");
        }

        // "ID..." の"ID"プレフィックスを除去します
        mSenderId = mSenderId.replace("ID", "");
        // For example, ID1234567890 is stored and logged as 1234567890.
        OmoteLog.v("AndroidManifest.xml defines %s = %s", KEY_SENDER_ID, mSenderId);
    }
}
