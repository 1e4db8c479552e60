/*
 * Parses a push payload, already assembled as a JSON object with optional message, v2 and extra
 * sub-objects, into read-only fields. The constructor reads each field once with org.json's opt
 * accessors, so a missing or mistyped key gives a default instead of an exception. The getters
 * just return the stored values. The nested CategoryType and PriorityType enums map the raw v2
 * strings to constants and give null for anything unknown.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/** Represents data model which was notified by Google Cloud Messaging. */
public class PushRemoteDataModel {

    private static final String REMOTE_DATA_KEY_MESSAGE = "message";

    private static final String REMOTE_DATA_KEY_V2 = "v2";

    private static final String REMOTE_DATA_KEY_EXTRA = "extra";

    private static final String REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID = "notification_id";

    private static final String REMOTE_DATA_KEY_MESSAGE_ID = "id";

    private static final String REMOTE_DATA_KEY_MESSAGE_MESSAGE = "message";

    private static final String REMOTE_DATA_KEY_MESSAGE_CREATED_AT = "created_at";

    private static final String REMOTE_DATA_KEY_V2_PRIORITY = "priority";

    private static final String REMOTE_DATA_KEY_V2_CATEGORY = "category";

    private static final String REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL = "large_image_url";

    private static final String PRIORITY_KEY_DEFAULT = "default";

    private static final String PRIORITY_KEY_HIGH = "high";

    private static final String PRIORITY_KEY_LOW = "low";

    private static final String CATEGORY_KEY_PROMO = "promo";

    private static final String CATEGORY_KEY_SOCIAL = "social";

    /**
     * The whole payload as passed in; getJsonData returns this same reference.
     */
    @NonNull
    private final JSONObject _jsonData;

    @NonNull
    private final String _messageId;

    /**
     * Kept as a string; the listener service parses it into the int id of the status bar
     * notification.
     */
    @NonNull
    private final String _notificationId;

    @NonNull
    private final String _message;

    @Nullable
    private final JSONObject _extra;

    @Nullable
    private final Calendar _createdAt;

    @Nullable
    private final PriorityType _priority;

    @Nullable
    private final CategoryType _category;

    @Nullable
    private final String _largeImageUrl;

    /**
     * Instantiates a new Cyremote data model.
     *
     * @param json the json
     * @throws JSONException the json exception
     * @throws ParseException the parse exception
     */
    public PushRemoteDataModel(@NonNull final JSONObject json)
            throws JSONException, ParseException {
        _jsonData = json;

        // optJSONObject returns null both when the key is missing and when its value is not an
        // object, and either case takes the empty defaults below.
        JSONObject message = json.optJSONObject(REMOTE_DATA_KEY_MESSAGE);
        if (message == null) {
            _messageId = "";
            _notificationId = "";
            _message = "";
            _createdAt = null;
        } else {
            // Get from the notification body.
            _messageId = message.optString(REMOTE_DATA_KEY_MESSAGE_ID, "");
            // Defaults to "0", so a message without notification_id ends up with notification id 0
            // once it is parsed as an int.
            _notificationId = message.optString(REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID, "0");
            _message = message.optString(REMOTE_DATA_KEY_MESSAGE_MESSAGE, "");
            // optString without a default returns an empty string for a missing key. The helper
            // fails to parse that and turns it into the epoch, so _createdAt is null only when the
            // message object itself is absent.
            _createdAt = UtilDataModelHelper.getCreatedAtFromString(
                    message.optString(REMOTE_DATA_KEY_MESSAGE_CREATED_AT)
            );
        }

        JSONObject v2 = json.optJSONObject(REMOTE_DATA_KEY_V2);
        if (v2 == null) {
            _priority = null;
            _category = null;
            _largeImageUrl = null;
        } else {
            _priority = PriorityType.parse(v2.optString(REMOTE_DATA_KEY_V2_PRIORITY));
            _category = CategoryType.parse(v2.optString(REMOTE_DATA_KEY_V2_CATEGORY));
            // A v2 object without large_image_url gives an empty string here, not null; only a
            // missing v2 leaves this field null.
            _largeImageUrl = v2.optString(REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL);
        }

        // Read independently of the two blocks above, so extra is kept even when message or v2 is
        // missing.
        _extra = json.optJSONObject(REMOTE_DATA_KEY_EXTRA);
    }

    @Nullable
    public CategoryType getCategory() {
        return _category;
    }

    /**
     * Gets created at.
     *
     * @return the created at
     */
    @Nullable
    public Calendar getCreatedAt() {
        return _createdAt;
    }

    /**
     * Gets extra json data.
     *
     * @return the extra
     */
    @Nullable
    public JSONObject getExtra() {
        return _extra;
    }

    /**
     * Gets json data.
     *
     * @return the json data
     */
    @NonNull
    public JSONObject getJsonData() {
        return _jsonData;
    }

    @Nullable
    public String getLargeImageUrl() {
        return _largeImageUrl;
    }

    /**
     * Gets notification body.
     *
     * @return the message
     */
    @NonNull
    public String getMessage() {
        return _message;
    }

    /**
     * Gets a message id.
     *
     * @return the message id
     */
    @NonNull
    public String getMessageId() {
        return _messageId;
    }

    /**
     * Gets notification id.
     *
     * @return the notification id
     */
    @NonNull
    public String getNotificationId() {
        return _notificationId;
    }

    @Nullable
    public PriorityType getPriority() {
        return _priority;
    }

    public enum CategoryType {

        PROMO(CATEGORY_KEY_PROMO),

        SOCIAL(CATEGORY_KEY_SOCIAL),
        ;

        @NonNull
        private final String mName;

        CategoryType(@NonNull final String name) {
            mName = name;
        }

        /**
         * Compares with equals, so matching is exact and case sensitive: "promo" gives PROMO,
         * while "Promo" or an empty string gives null.
         */
        @Nullable
        public static CategoryType parse(@Nullable final String raw) {
            if (raw != null) {
                for (CategoryType type : values()) {
                    if (type.mName.equals(raw)) {
                        return type;
                    }
                }
                return null;
            } else {
                return null;
            }
        }
    }

    public enum PriorityType {

        LOW(PRIORITY_KEY_LOW),

        DEFAULT(PRIORITY_KEY_DEFAULT),

        HIGH(PRIORITY_KEY_HIGH),
        ;

        @NonNull
        private final String mName;

        PriorityType(@NonNull final String name) {
            mName = name;
        }

        /**
         * Matches exactly as CategoryType.parse does. For example, "high" gives HIGH, and a
         * missing v2 priority, read as an empty string, gives null.
         */
        @Nullable
        public static PriorityType parse(@Nullable final String raw) {
            if (raw != null) {
                for (PriorityType type : values()) {
                    if (type.mName.equals(raw)) {
                        return type;
                    }
                }
                return null;
            } else {
                return null;
            }
        }
    }
}
