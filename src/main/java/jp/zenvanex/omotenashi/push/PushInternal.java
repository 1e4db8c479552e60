/*
 * Singleton that owns the push state: the callback set by initialize, the labels of local
 * notifications scheduled in this process, and a configuration-change flag. Each local
 * notification is an AlarmManager broadcast to PushLocalNotificationReceiver, identified by
 * request code 1 and an action derived from its label. When it fires, the receiver calls
 * completeLocalNotification; the cancel methods drop both the label and the PendingIntent. Launch
 * intents cached by AppLauncherActivity are consumed by processIntent after a 100 ms delay,
 * skipped if the configuration changed meanwhile, and dispatched to the callback. Persistent
 * settings live in UtilUserPrefs, and server calls go through Omotenashi.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import jp.zenvanex.omotenashi.EventApiListener;
import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.Omotenashi;

import org.json.JSONException;
import org.json.JSONObject;

class PushInternal {
    /**
     * Holder idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class PushHolder {
        private final static PushInternal instance = new PushInternal();
    }

    @NonNull
    public static PushInternal getInstance() {
        return PushHolder.instance;
    }

    @NonNull
    private final Set<String> _scheduledLocalNotificationLabels = new HashSet<>();

    private final static String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";

    @Nullable
    private PushCallback _callback;

    @Nullable
    static BroadcastReceiver _broadcastReceiver = null;
    /**
     * Static and shared. processIntent clears it, and the receiver created in initialize sets it
     * when a configuration change broadcast arrives.
     */
    static boolean isOrientationChanged = false;

    private PushInternal() {
    }

    private void doProcessIntent(final @NonNull Context context) {
        // Launch handling needs a callback to deliver to, so it requires initialize to have run.
        if (_callback == null) {
            throw new IllegalStateException("PushInternal is not initialized.");
        }

        // 実際にintentを処理する部分(Interfaceへの通知)
        final Intent cachedIntent = AppLauncherActivity.IntentHolder.getInstance().popIntent();
        // popIntent consumes the cached intent, so a second call after a launch finds nothing and
        // returns here.
        if (cachedIntent == null) {
            OmoteLog.v("Application is not launched by notification.");
            return;
        }

        // The action extra selects the branch. Remote launches read the EXTRA_KEY_EXTRA JSON, and
        // local launches read the EXTRA_KEY_ENVELOP JSON.
        final NotificationType.Type notificationType =
                NotificationType.getNotificationTypeFromAction(cachedIntent.getStringExtra(AppLaunchIntentFactory.EXTRA_KEY_ACTION));
        if (notificationType == NotificationType.Type.Remote) {
            OmoteLog.v("Application is launched by remote notification: %s", cachedIntent.toString());
            try {
                // A remote launch without this extra fires no callback and reports nothing.
                if (cachedIntent.hasExtra(AppLaunchIntentFactory.EXTRA_KEY_EXTRA)) {
                    final JSONObject json = new JSONObject(cachedIntent.getStringExtra(AppLaunchIntentFactory.EXTRA_KEY_EXTRA));
                    final PushRemoteDataModel model = new PushRemoteDataModel(json);
                    // After the callback, the notification is removed from the status bar and the
                    // launch is reported to the server. The id string must parse as an int, and
                    // NumberFormatException is not among the caught types.
                    _callback.onLaunchFromRemotePushNotification(model, json);

                    // 通知センターから通知を除去
                    removeNotification(context, Integer.valueOf(model.getNotificationId()));
                    Omotenashi.sendLaunchFromNotification(model.getMessageId(),
                            model.getMessage(), model.getJsonData());
                }
            } catch (final JSONException | ParseException e) {
                OmoteLog.printStackTrace(e);
            }
        } else if (notificationType == NotificationType.Type.Local) {
            OmoteLog.v("Application is launched by local notification: %s", cachedIntent.toString());
            try {
                // Parses the same envelope format that scheduleLocalNotification builds and the
                // receiver places in the launch extras.
                final JSONObject json = new JSONObject(cachedIntent.getStringExtra(AppLaunchIntentFactory.EXTRA_KEY_ENVELOP));
                final PushLocalDataModel model = new PushLocalDataModel(json);
                _callback.onLaunchFromLocalNotification(model);

                // 通知センターから通知を除去
                removeNotification(context, Integer.valueOf(model.getNotificationId()));
            } catch (final JSONException e) {
                OmoteLog.printStackTrace(e);
            }

        } else {
            OmoteLog.e("PushInternal Invalid NotificationType");
        }
    }

    public static int getIdentifier(final @NonNull Context context, final @NonNull String name,
                                    final @NonNull String defaultType) {
        // Looks up a resource id by name and type in the app's own package.
        // Resources.getIdentifier returns 0 when no such resource exists.
        return context.getResources().getIdentifier(name, defaultType, context.getPackageName());
    }

    private void removeNotification(final @NonNull Context context, final int notificationId) {
        final NotificationManager notiManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.cancel(notificationId);
    }

    public void cancelAllLocalNotification(final @NonNull Context context) {
        synchronized (_scheduledLocalNotificationLabels) {
            // The labels are copied to an array first because cancelLocalNotification removes
            // entries from this same set, and removing while iterating the set directly would
            // throw ConcurrentModificationException.
            final String[] labels = new String[_scheduledLocalNotificationLabels.size()];
            _scheduledLocalNotificationLabels.toArray(labels);

            for (final String label : labels) {
                cancelLocalNotification(context, label);
            }
        }
    }

    public boolean cancelLocalNotification(final @NonNull Context context, final @NonNull String label) {
        boolean cancelResult = false;
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final String action = NotificationAction.getLocalNotificationActionWithLabel(label);
        // Rebuilds the same component, action and request code 1 used when scheduling, so
        // PendingIntent matching finds the existing alarm. FLAG_NO_CREATE returns null instead of
        // creating one when none exists.
        final Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);
        // The label is removed even when no alarm is found, so the set never keeps a label that
        // has nothing to cancel.
        _scheduledLocalNotificationLabels.remove(label);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (null != pending) {
            pending.cancel();
            manager.cancel(pending);
            cancelResult = true;
        }
        return cancelResult;
    }

    /**
     * Called by the receiver when an alarm fires. Cancelling the PendingIntent makes a later
     * FLAG_NO_CREATE lookup for this label return null, so cancelLocalNotification then returns
     * false.
     */
    public void completeLocalNotification(final @NonNull Context context, final @NonNull String action) {
        final Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);
        final PendingIntent before = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_NO_CREATE);

        if (null != before) {
            before.cancel();
        }

        // label取出し
        final String label = NotificationAction.getLocalNotificationLabelFromAction(action);
        _scheduledLocalNotificationLabels.remove(label);
    }

    @Nullable
    public PushCallback getCallback() {
        return _callback;
    }

    @NonNull
    public String getRegistrationId(final @NonNull Context context) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);
        return userPrefs.getRegistrationId();
    }

    public void initialize(final @NonNull Context context, final @NonNull PushCallback callback) {
        // Every initialize resets sandbox mode to false, so setIsPushSandbox(true) only lasts if
        // called after initialize.
        setIsPushSandbox(context, false);
        _callback = callback;

        // BroadcastReceiverの生成
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BCAST_CONFIGCHANGED)) {
                    isOrientationChanged = true;
                }
            }
        };

        // BroadcastReceiverの設定
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BCAST_CONFIGCHANGED);
        context.registerReceiver(_broadcastReceiver, intentFilter);
    }

    public void setIsPushSandbox(final @NonNull Context context, final boolean isPushSandbox) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);
        userPrefs.setIsPushSandbox(isPushSandbox);
    }

    public boolean isEnableNotificationDialog(final @NonNull Context context) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);

        return userPrefs.isEnableNotificationDialog();
    }

    public boolean isRemoteNotificationEnabled(final @NonNull Context context) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);

        return userPrefs.isNotificationsEnabled();
    }

    public void setNotificationsEnabled(final @NonNull Context context, final boolean enable) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);

        userPrefs.setNotificationsEnabled(enable);
    }

    public void onRegistered(final @NonNull Context context, final @NonNull String registrationId,
                             final @NonNull String country) {
        OmoteLog.d("Your registration token has been registered to GCM: %s", registrationId);

        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);
        userPrefs.setRegistrationId(registrationId);

        // メインスレッドで端末情報を送信
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                final boolean isPushSandbox = userPrefs.isPushSandbox();
                Omotenashi.sendUidAndToken(registrationId, country, isPushSandbox, null);
            }
        });
    }

    public void processIntent(final @NonNull Context context) {
        // Clears the flag, then checks it after 100 ms on the calling thread's looper. If a
        // configuration change broadcast arrives within that window, the cached intent is not
        // popped and stays for the next call.
        isOrientationChanged = false;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isOrientationChanged) {
                    doProcessIntent(context);
                }
            }
        }, 100);
    }

    public void scheduleLocalNotification(final @NonNull Context context, final @NonNull String message,
                                          final @NonNull Calendar scheduledCal, final @NonNull String label,
                                          final @NonNull LocalNotificationPriority priority,
                                          final int notificationId) {
        // Builds the envelope that the receiver later parses into PushLocalDataModel. A fresh
        // random scheduled id tells apart successive schedules under the same label.
        final JSONObject localData = new JSONObject();
        try {
            localData.put(PushLocalDataModel.LOCAL_DATA_KEY_LABEL, label);
            localData.put(PushLocalDataModel.LOCAL_DATA_KEY_SCHEDULED_AT,
                    UtilDataModelHelper.getFormattedDate(scheduledCal));
            localData.put(PushLocalDataModel.LOCAL_DATA_KEY_SCHEDULED_ID, UUID.randomUUID().toString());
            localData.put(PushLocalDataModel.LOCAL_DATA_KEY_MESSAGE, message);
            localData.put(PushLocalDataModel.LOCAL_DATA_KEY_NOTIFICATION_ID, notificationId);
            OmoteLog.i("Local Notification Scheduled: %s", localData.toString(4));

            // 予定があれば、一旦キャンセル(同じlabelを与えることで上書きが可能)
            cancelLocalNotification(context, label);
        } catch (final JSONException e) {
            // On a JSONException the cancel of the earlier alarm is skipped, and registration
            // below continues with whatever fields were already put.
            OmoteLog.e("Invalid Parameter");
        }

        // 登録
        final String action = NotificationAction.getLocalNotificationActionWithLabel(label);
        final Intent intent = new Intent(context, PushLocalNotificationReceiver.class);

        intent.setAction(action);
        intent.putExtra(PushLocalDataModel.LOCAL_DATA_KEY, localData.toString());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // AlarmManager replaces an alarm set with the same PendingIntent, so reusing a label moves
        // that alarm to the new time and data.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only PRIORITY_HIGH on API 23 or higher uses setAndAllowWhileIdle, which may fire during
        // Doze. Every other case uses set with wall-clock RTC_WAKEUP time, which the system may
        // defer.
        if (priority.equals(LocalNotificationPriority.PRIORITY_HIGH) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            OmoteLog.i("Local Notification HIGH");
            // PRIORITY_HIGHはAPI 23以上の場合 setAndAllowWhileIdleを使用。
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledCal.getTimeInMillis(), pending);
        } else {
            // それ以外の場合設定
            OmoteLog.i("Local Notification NORMAL");
            manager.set(AlarmManager.RTC_WAKEUP, scheduledCal.getTimeInMillis(), pending);
        }
        _scheduledLocalNotificationLabels.add(label);
    }

    public void sendIsEnablePush(final @NonNull Context context, final boolean isEnabled) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);

        final boolean isPushSandbox = userPrefs.isPushSandbox();
        // The listener dereferences _callback, so initialize must have run before the server
        // result arrives.
        Omotenashi.sendIsEnablePush(isEnabled, isPushSandbox, new EventApiListener() {
            @Override
            public void onRequestResult(boolean isSuccess) {
                _callback.onNotificationEnableChanged(PushCallback.Result.getResult(isSuccess));
            }
        });
    }

    public void sendUidAndToken(final @NonNull Context context, final @NonNull String uid, final @NonNull String token) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);

        final boolean isPushSandbox = userPrefs.isPushSandbox();
        Omotenashi.sendUidAndToken(uid, token, isPushSandbox, null);
    }

    public void setEnableNotificationDialog(final @NonNull Context context, final boolean flg) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);

        userPrefs.setEnableNotificationDialog(flg);
    }

    @MainThread
    public void startPush(final @NonNull Context context, @NonNull final String country) {
        // new Handler() binds to the calling thread's looper, hence @MainThread. The task polls
        // every second, starting after one second, until an install id exists. For example, an id
        // that appears at 2.5 s starts the registration service on the third tick, at 3 s.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // install_id_localが求まるまで待つ
                String installId = Omotenashi.getInstallIdLocal();
                if (installId == null || installId.isEmpty()) {
                    // Removing this task before reposting keeps at most one pending copy of it in
                    // the queue.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 1000);
                } else {
                    OmoteLog.i("startService for Push : " + country);
                    Intent intent = PushRemoteRegistrationIntentService.createIntent(context, country);
                    context.startService(intent);
                }
            }
        }, 1000);
    }

    public void updateCountry(final @NonNull Context context, final @NonNull String country) {
        final UtilUserPrefs userPrefs = new UtilUserPrefs(context);
        String registrationId = userPrefs.getRegistrationId();

        // With no stored token, nothing is sent and onNotificationCountryChanged never fires.
        // Otherwise the token is re-sent with the new country and the outcome reaches the
        // callback.
        if (registrationId.isEmpty()) {
            // 登録IDがない時は登録IDの更新処理を行わない。
            OmoteLog.i("登録IDがnullです！");
        } else {
            final boolean isPushSandbox = userPrefs.isPushSandbox();
            Omotenashi.sendUidAndToken(registrationId, country, isPushSandbox, new EventApiListener() {
                @Override
                public void onRequestResult(boolean isSuccess) {
                    _callback.onNotificationCountryChanged(PushCallback.Result.getResult(isSuccess));
                }
            });
        }
    }
}
