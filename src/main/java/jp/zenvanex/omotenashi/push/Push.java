/*
 * Static entry points that forward each call to the single PushInternal instance, so callers never
 * hold that object themselves. Call initialize before processIntent, because the internal launch
 * handling throws IllegalStateException while no callback is set. The result callbacks from
 * sendIsEnablePush and updateCountry also go through that callback. The delay-based
 * scheduleLocalNotification converts a millisecond offset into an absolute Calendar and hands it
 * to the Calendar overload, which does the actual scheduling.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Calendar;

public class Push {
    public static void onRegistered(final @NonNull Context context, final @NonNull String registrationId) {
        // The country is fixed to "JP" here, whereas startPush and updateCountry take it as an
        // argument.
        PushInternal.getInstance().onRegistered(context, registrationId, "JP");
    }

    public static void processIntent(final @NonNull Context context) {
        PushInternal.getInstance().processIntent(context);
    }

    public static void setIsPushSandbox(final @NonNull Context context, final boolean isPushSandbox) {
        PushInternal.getInstance().setIsPushSandbox(context, isPushSandbox);
    }

    public static void initialize(final @NonNull Context context, final @NonNull PushCallback callback) {
        PushInternal.getInstance().initialize(context, callback);
    }

    /**
     * Returns true only when a pending alarm for this label was found and cancelled. The label is
     * forgotten either way.
     */
    public static boolean cancelLocalNotification(final @NonNull Context context, final @NonNull String label) {
        return PushInternal.getInstance().cancelLocalNotification(context, label);
    }

    public static void cancelAllLocalNotification(final @NonNull Context context) {
        PushInternal.getInstance().cancelAllLocalNotification(context);
    }

    /**
     * Reads the stored flag that PushLocalNotificationReceiver checks before opening the
     * notification dialog activity for a local notification received in the background.
     */
    public static boolean isEnableNotificationDialog(final @NonNull Context context) {
        return PushInternal.getInstance().isEnableNotificationDialog(context);
    }

    @NonNull
    public static String getRegistrationId(final @NonNull Context context) {
        // Returns the token that onRegistered saved in UtilUserPrefs. updateCountry treats an
        // empty value as not yet registered.
        return PushInternal.getInstance().getRegistrationId(context);
    }

    public static void scheduleLocalNotification(final @NonNull Context context, @NonNull final String message,
                                                 final long delayMillis, final @NonNull String label,
                                                 final @NonNull LocalNotificationPriority priority,
                                                 final int notificationId) {
        // スケジュールする時間を計算
        final Calendar scheduleCalendar = Calendar.getInstance();
        // The delay is truncated to whole seconds and cast to int. For example, 1500 ms adds 1
        // second and 999 ms adds none. A negative delay yields a time in the past, and delays
        // beyond Integer.MAX_VALUE seconds overflow the cast.
        scheduleCalendar.add(Calendar.SECOND, (int) (delayMillis / 1000));
        scheduleLocalNotification(context, message, scheduleCalendar, label, priority, notificationId);
    }

    public static void scheduleLocalNotification(final @NonNull Context context, final @NonNull String message,
                                                 final @NonNull Calendar scheduleCalendar,
                                                 final @NonNull String label,
                                                 final @NonNull LocalNotificationPriority priority,
                                                 final int notificationId) {
        // Scheduling again with the same label replaces the earlier alarm, because the label alone
        // identifies it.
        PushInternal.getInstance().scheduleLocalNotification(context, message, scheduleCalendar, label, priority,
                notificationId);
    }

    public static boolean isRemoteNotificationEnabled(final @NonNull Context context) {
        return PushInternal.getInstance().isRemoteNotificationEnabled(context);
    }

    public static void setNotificationsEnabled(final @NonNull Context context, final boolean enable) {
        PushInternal.getInstance().setNotificationsEnabled(context, enable);
    }

    public static void startPush(final @NonNull Context context, @NonNull final String country) {
        // Must run on a thread with a Looper, since the internal version posts to a Handler bound
        // to the calling thread.
        PushInternal.getInstance().startPush(context, country);
    }

    public static void sendIsEnablePush(final @NonNull Context context, final boolean isEnabled) {
        PushInternal.getInstance().sendIsEnablePush(context, isEnabled);
    }

    public static void updateCountry(final @NonNull Context context, final @NonNull String country) {
        // Does nothing, and fires no callback, while no registration id is stored.
        PushInternal.getInstance().updateCountry(context, country);
    }

    public static void setEnableNotificationDialog(final @NonNull Context context, final boolean flg) {
        PushInternal.getInstance().setEnableNotificationDialog(context, flg);
    }

    public static void sendUidAndToken(final @NonNull Context context, final @NonNull String uid, final @NonNull String token) {
        PushInternal.getInstance().sendUidAndToken(context, uid, token);
    }
}
