/*
 * Handles the AlarmManager broadcast for a scheduled local notification. It first marks the alarm
 * complete so its label is released, then parses the envelope into PushLocalDataModel and tells
 * the callback whether the app is in the foreground or background. In the background it also posts
 * a status-bar notification whose tap opens AppLauncherActivity with the same action and launch
 * extras, and it may open a dialog activity when that setting is on.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLocalNotificationReceiver extends WakefulBroadcastReceiver {
    /**
     * The dialog receives the configured title and large icon, the message, and the same launch
     * extras that the notification tap would deliver.
     */
    private void showNotificationDialog(final @NonNull Context context, final @NonNull PushLocalDataModel model,
                                        final @NonNull String action) {
        Bundle extraBundle = AppLaunchIntentFactory.createBundleExtra(action, model);

        Bundle configBundle = new Bundle();
        ConfigModel config = new ConfigModel(context);
        String title = config.getNotificationTitle();
        int iconLargeId = config.getNotificationLargeIcon();

        configBundle.putString(PushNotificationDialogFragment.BUNDLE_KEY_TITLE, title);
        configBundle.putString(PushNotificationDialogFragment.BUNDLE_KEY_MESSAGE, model.getMessage());
        configBundle.putInt(PushNotificationDialogFragment.BUNDLE_KEY_ICON_ID, iconLargeId);
        configBundle.putBundle(PushNotificationDialogFragment.BUNDLE_KEY_LAUNCH_EXTRA_BUNDLE, extraBundle);

        // ダイアログの表示
        // FLAG_ACTIVITY_CLEAR_TOP, FLAG_ACTIVITY_SINGLE_TOP, FLAG_ACTIVITY_NEW_TASKを利用
        Intent dialogIntent = new Intent(context, PushNotificationDialogActivity.class);
        dialogIntent.putExtra(PushNotificationDialogActivity.INTENT_EXTRA_DIALOG_BUNDLE, configBundle);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
        // context, not from an activity.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    @Override
    public void onReceive(final Context context, final Intent localIntent) {
        OmoteLog.d("Local Notification Received.");
        // ローカル通知が来たけど、受け皿の実装がない場合は処理が出来ない
        String localData = localIntent.getStringExtra(PushLocalDataModel.LOCAL_DATA_KEY);
        // Broadcasts without the envelope extra are ignored, and their label is not marked
        // complete.
        if (localData == null) {
            return;
        }

        // 予約処理を次に繋げるため、現在のエントリーを削除
        PushInternal.getInstance().completeLocalNotification(context, localIntent.getAction());
        OmoteLog.d(localData);

        // Completion already happened above, so even an envelope that fails to parse has released
        // its label and PendingIntent.
        try {
            final JSONObject json = new JSONObject(localData);
            final PushLocalDataModel model = new PushLocalDataModel(json);

            // InForeground or InBackground でそれぞれ処理を分ける
            boolean isAppForeground = AppForegroundDetector.isAppForeground(context);

            PushCallback callback = PushInternal.getInstance().getCallback();
            // The callback is null when initialize has not run in this process, for example when
            // the alarm starts the process. The status-bar notification is still shown in that
            // case.
            if (callback != null) {
                if (isAppForeground) {
                    callback.onLocalNotificationReceivedInForeground(model);
                } else {
                    callback.onLocalNotificationReceivedInBackground(model);
                }
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // アプリケーションが起動中でない場合はNotificationBarへの表示を行う
            if (!isAppForeground) {
                // Only in the background. In the foreground the callback is the only signal the
                // app receives.
                final PushLocalNotifier notifier = new PushLocalNotifier(context, model);
                final Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), AppLauncherActivity.class.getCanonicalName());
                // The original action is kept so that NotificationType can classify the launch
                // later, and the extras carry the envelope that doProcessIntent parses.
                intent.setAction(localIntent.getAction());
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(AppLaunchIntentFactory.createBundleExtra(localIntent.getAction(), model));
                notifier.setContentIntent(intent);
                // The parsed id becomes the NotificationManager id, which is the same id
                // doProcessIntent cancels after a launch. A non-numeric id throws
                // NumberFormatException, which the catch below does not cover.
                notifier.show(Integer.valueOf(model.getNotificationId()), new ConfigModel(context));

                if (PushInternal.getInstance().isEnableNotificationDialog(context)) {
                    showNotificationDialog(context, model, localIntent.getAction());
                }
            }
        } catch (final JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }
}
