package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * Receives the header, body, API name and response text of each request, for debugging.
 */
public interface DebugApiListener {

    void onRequestResult(@NonNull JSONObject header, @NonNull JSONObject body, @NonNull String apiName,
            @NonNull String response);
}
