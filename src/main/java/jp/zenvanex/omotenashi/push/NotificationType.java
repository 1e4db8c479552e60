package jp.zenvanex.omotenashi.push;

/**
 * Classifies a launch action string as a remote notification, a local one, or unknown.
 */
class NotificationType {
    /**
     * Remote requires the exact action that AppLaunchIntentFactory sets for remote models; Local
     * requires only the prefix. Null or anything else gives Unknown.
     */
    public static Type getNotificationTypeFromAction(String action) {
        Type type;

        if (action == null) {
            type = Type.Unknown;

        } else if (action.equals("jp.co.zenvanex.sdk.launch_from_remote_notification")) {
            type = Type.Remote;

        } else if (action.startsWith("jp.co.zenvanex.sdk.launch_from_local_notification")) {
            type = Type.Local;

        } else {
            type = Type.Unknown;
        }

        return type;
    }

    // instantiation disables
    private NotificationType() {
    }

    enum Type {
        Local,
        Remote,
        Unknown,
    }
}
