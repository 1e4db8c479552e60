package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * Packs notification data into a Bundle under five fixed keys, and turns such a Bundle into an
 * explicit Intent that starts AppLauncherActivity. Local and remote notifications share the
 * private builder. They differ only in the action string and in what goes under the extra key.
 */
final class AppLaunchIntentFactory {

    public static final String EXTRA_KEY_ACTION = "action";
    public static final String EXTRA_KEY_ID = "id";
    public static final String EXTRA_KEY_MESSAGE = "message";
    public static final String EXTRA_KEY_EXTRA = "extra";
    public static final String EXTRA_KEY_ENVELOP = "envelop";

    /**
     * The envelop entry holds the JSON object serialized to text, so readers must parse it back.
     */
    private static Bundle createBundleExtra(@NonNull String action, @NonNull String id, @NonNull String message,
                                            @NonNull String extra, @NonNull JSONObject env) {
        Bundle notificationExtras = new Bundle();
        notificationExtras.putString(EXTRA_KEY_ACTION, action);
        notificationExtras.putString(EXTRA_KEY_ID, id);
        notificationExtras.putString(EXTRA_KEY_MESSAGE, message);
        notificationExtras.putString(EXTRA_KEY_EXTRA, extra);
        notificationExtras.putString(EXTRA_KEY_ENVELOP, env.toString());
        return notificationExtras;
    }

    @NonNull
    public static Bundle createBundleExtra(@NonNull String action, @NonNull PushLocalDataModel localModel) {
        // For local notifications, the extra key holds the model's own toString text and envelop
        // holds its JSON data.
        return createBundleExtra(action, localModel.getId(), localModel.getMessage(), localModel.toString(),
                localModel.getJsonData());
    }

    @NonNull
    public static Bundle createBundleExtra(@NonNull PushRemoteDataModel remoteModel) {
        // This is the exact action string that NotificationType maps to Remote. Here extra and
        // envelop carry the same JSON text.
        return createBundleExtra("jp.co.zenvanex.sdk.launch_from_remote_notification", remoteModel.getMessageId(),
                remoteModel.getMessage(), remoteModel.getJsonData().toString(), remoteModel.getJsonData());
    }

    /**
     * Copies the five known string extras one by one rather than the whole Bundle, so other keys
     * in data are dropped. A missing key becomes a null extra.
     */
    public static Intent getIntentFromBundleExtra(@NonNull Context context, @NonNull Bundle data) {
        String packageName = context.getPackageName();
        Intent requestIntent = new Intent();

        // action
        requestIntent.putExtra(EXTRA_KEY_ACTION, data.getString(EXTRA_KEY_ACTION));
        requestIntent.putExtra(EXTRA_KEY_ID, data.getString(EXTRA_KEY_ID));
        requestIntent.putExtra(EXTRA_KEY_MESSAGE, data.getString(EXTRA_KEY_MESSAGE));
        requestIntent.putExtra(EXTRA_KEY_EXTRA, data.getString(EXTRA_KEY_EXTRA));
        requestIntent.putExtra(EXTRA_KEY_ENVELOP, data.getString(EXTRA_KEY_ENVELOP));

        // className
        String className = AppLauncherActivity.class.getCanonicalName();
        // Targets AppLauncherActivity by class name within this app's package. The flags below
        // start it in a new task when needed and clear any activities above an existing instance,
        // which then receives the Intent.
        requestIntent.setClassName(packageName, className);

        // flags
        requestIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return requestIntent;
    }

    // instantiation disables
    private AppLaunchIntentFactory() {
    }
}
