/*
 * Receives push messages from Google Cloud Messaging and turns each into a PushRemoteDataModel,
 * dropping messages from any sender but the configured one. The model goes to the registered
 * PushCallback on the main thread, which is told whether the app is in the foreground or
 * background according to AppForegroundDetector. When the app is not in the foreground, a status
 * bar notification is also posted through PushRemoteNotifier and, if enabled, the full-screen
 * dialog activity is started.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GcmListenerService;

import java.text.ParseException;

import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/** GCM Service for listening for received push notifications. */
public class PushRemoteListerService extends GcmListenerService {

    /**
     * Packs the configured title and icon, the message text and the launch extras into the bundle
     * that PushNotificationDialogFragment reads, then starts PushNotificationDialogActivity with
     * it.
     */
    private void showNotificationDialog(@NonNull final Context context,@NonNull final PushRemoteDataModel model) {
        Bundle bundleExtra = AppLaunchIntentFactory.createBundleExtra(model);

        Bundle dialogBundle = new Bundle();
        ConfigModel configModel = new ConfigModel(context);
        String title = configModel.getNotificationTitle();
        int largeIcon = configModel.getNotificationLargeIcon();
        dialogBundle.putString(PushNotificationDialogFragment.BUNDLE_KEY_TITLE, title);
        dialogBundle.putString(PushNotificationDialogFragment.BUNDLE_KEY_MESSAGE, model.getMessage());
        dialogBundle.putInt(PushNotificationDialogFragment.BUNDLE_KEY_ICON_ID, largeIcon);
        dialogBundle.putBundle(PushNotificationDialogFragment.BUNDLE_KEY_LAUNCH_EXTRA_BUNDLE, bundleExtra);

        Intent intent = new Intent(context, PushNotificationDialogActivity.class);
        intent.putExtra(PushNotificationDialogActivity.INTENT_EXTRA_DIALOG_BUNDLE, dialogBundle);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
        // REORDER_TO_FRONT reuses a running dialog activity, which then receives the bundle in
        // onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        context.startActivity(intent);
    }

    @Override
    public void onMessageReceived(final String from, final Bundle data) {

        super.onMessageReceived(from, data);

        // Ensure GCM Sender ID.
        ConfigModel configModel = new ConfigModel(getApplicationContext());
        String senderId = configModel.getSenderId();
        // A missing sender id in the config rejects every message, because null never matches.
        if (senderId == null || !senderId.equals(from)) {
            return;
        }

        OmoteLog.v("Remote Notification Received: %s", data.toString());

        try {
            // message, v2 and extra each arrive as a JSON string. Without message the push is
            // ignored entirely, and malformed JSON in any of them, or a notification_id that is no
            // int, drops the push in the catch below.
            String strMessage = data.getString("message");
            String strV2 = data.getString("v2");
            String strExtra = data.getString("extra");

            if (strMessage != null) {
                // Prepare Remote Data Model.
                JSONObject jsonData = new JSONObject();
                // Each part is rebuilt into one JSON object under the same keys that
                // PushRemoteDataModel reads.
                JSONObject jsonMessage = new JSONObject(data.getString("message"));
                jsonData.put("message", jsonMessage);
                if (strV2 != null) {
                    JSONObject jsonV2 = new JSONObject(data.getString("v2"));
                    jsonData.put("v2", jsonV2);
                }
                if (strExtra != null) {
                    JSONObject jsonExtra = new JSONObject(data.getString("extra"));
                    jsonData.put("extra", jsonExtra);
                }
                final PushRemoteDataModel dataModel = new PushRemoteDataModel(jsonData);

                // If front ground App
                final boolean isAppForeground = AppForegroundDetector.isAppForeground(getApplicationContext());

                // Call callback.
                final PushCallback callback = PushInternal.getInstance().getCallback();
                if (callback != null) {
                    // Posted to the main looper because onMessageReceived runs off the main
                    // thread; the captured values are final so the runnable can hold them.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAppForeground) {
                                callback.onRemoteNotificationReceivedInForeground(dataModel);
                            } else {
                                callback.onRemoteNotificationReceivedInBackground(dataModel);
                            }
                        }
                    });
                } else {
                    OmoteLog.v("PushInternal is not initialized.");
                }

                // Foreground pushes go only to the callback; the notification and dialog appear
                // only in the background case.
                if (!isAppForeground) {
                    // [1]
                    // Create the prepared notification which is ready to launch.
                    Context context = getApplicationContext();
                    PushRemoteNotifier remoteNotifier = new PushRemoteNotifier(context, dataModel);

                    // Set Intent.
                    Intent intent = new Intent();
                    intent.setClassName(
                            context.getPackageName(),
                            AppLauncherActivity.class.getCanonicalName());
                    // This custom action, together with the data model's extras, marks the launch
                    // as coming from a remote notification.
                    intent.setAction("jp.co.zenvanex.sdk.launch_from_remote_notification");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    );
                    intent.putExtras(AppLaunchIntentFactory.createBundleExtra(dataModel));
                    // The content intent must be set before show, which reads it while building
                    // the notification.
                    remoteNotifier.setContentIntent(intent);

                    // [2]
                    // Show the notification.
                    // In this case, Activity does not start under the no condition of the user interaction.
                    remoteNotifier.show(Integer.valueOf(dataModel.getNotificationId()), configModel);

                    // [3]
                    // If dialog setting is enabled.
                    if (PushInternal.getInstance().isEnableNotificationDialog(getApplicationContext())) {
                        // Show Notification Dialog.
                        showNotificationDialog(context, dataModel);
                    }
                }
            }
        } catch (JSONException | ParseException | NumberFormatException e) {
            OmoteLog.printStackTrace(e);
        }
    }
}
