package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

/**
 * A required setting is missing or malformed. The message names the key: a message with "%s" gets
 * the key in that place, any other message follows the key.
 */
public class InvalidSettingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSettingException(@NonNull String key, @NonNull String message) {
        super(message.contains("%s") ? String.format(message, key) : key + " " + message);
    }
}
