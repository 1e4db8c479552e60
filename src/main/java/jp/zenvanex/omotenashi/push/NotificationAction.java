package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;

/**
 * Each local notification's alarm carries an action made from its label, so that alarms of
 * different labels stay apart; NotificationType recognises these actions by their prefix.
 */
final class NotificationAction {

    private static final String LOCAL_NOTIFICATION_ACTION_PREFIX =
            "jp.co.zenvanex.sdk.launch_from_local_notification.";

    private NotificationAction() {
    }

    @NonNull
    static String getLocalNotificationActionWithLabel(@NonNull String label) {
        return LOCAL_NOTIFICATION_ACTION_PREFIX + label;
    }

    @NonNull
    static String getLocalNotificationLabelFromAction(@NonNull String action) {
        return action.startsWith(LOCAL_NOTIFICATION_ACTION_PREFIX)
                ? action.substring(LOCAL_NOTIFICATION_ACTION_PREFIX.length()) : action;
    }
}
