/*
 * Read-only view of the local-notification JSON envelope that
 * PushInternal.scheduleLocalNotification builds. The constants name the envelope fields and the
 * intent extra that carries the envelope to PushLocalNotificationReceiver. Any missing string
 * field becomes an empty string rather than null. The notification id is kept as text, and callers
 * convert it with Integer.valueOf.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLocalDataModel {
    public final static String LOCAL_DATA_KEY = "LOCAL_DATA_KEY";
    public final static String LOCAL_DATA_KEY_LABEL = "LOCAL_DATA_KEY_LABEL";
    public final static String LOCAL_DATA_KEY_SCHEDULED_ID = "LOCAL_DATA_KEY_SCHEDULED_ID";
    public final static String LOCAL_DATA_KEY_SCHEDULED_AT = "LOCAL_DATA_KEY_SCHEDULED_AT";
    public final static String LOCAL_DATA_KEY_MESSAGE = "LOCAL_DATA_KEY_MESSAGE";
    public final static String LOCAL_DATA_KEY_NOTIFICATION_ID = "LOCAL_DATA_KEY_NOTIFICATION_ID";

    @NonNull
    private final String _notificationId;

    @NonNull
    private final JSONObject _jsonData;

    @NonNull
    private final String _labelId;

    @NonNull
    private final String _scheduledId;

    @NonNull
    private final Calendar _scheduledAt;

    @NonNull
    private final String _messageText;

    public PushLocalDataModel(final @NonNull JSONObject jsonData) throws JSONException {
        // The original JSON is kept unchanged, so getJsonData also returns any keys the fixed
        // fields do not cover.
        _jsonData = jsonData;
        _labelId = jsonData.optString(LOCAL_DATA_KEY_LABEL, "");
        // optString turns the int written at scheduling time into its decimal text, for example 42
        // becomes "42".
        _notificationId = jsonData.optString(LOCAL_DATA_KEY_NOTIFICATION_ID, "");
        _scheduledId = jsonData.optString(LOCAL_DATA_KEY_SCHEDULED_ID, "");
        // optString with no default yields an empty string when the key is absent, and that is
        // what gets handed to the date parser.
        _scheduledAt = UtilDataModelHelper.getCreatedAtFromString(jsonData.optString(LOCAL_DATA_KEY_SCHEDULED_AT));
        _messageText = jsonData.optString(LOCAL_DATA_KEY_MESSAGE, "");
    }

    @NonNull
    public String getId() {
        return _labelId;
    }

    @NonNull
    public JSONObject getJsonData() {
        return _jsonData;
    }

    @NonNull
    public String getMessage() {
        return _messageText;
    }

    @NonNull
    public String getNotificationId() {
        return _notificationId;
    }

    @NonNull
    public Calendar getScheduledAt() {
        return _scheduledAt;
    }

    @NonNull
    public String getScheduledId() {
        return _scheduledId;
    }
}
