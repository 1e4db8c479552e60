package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * Body of a request: the bytes sent, and the same parameters as JSON for logs and retries.
 */
public interface ApiRequestBody {

    @NonNull
    byte[] getBytes();

    @NonNull
    JSONObject getJSONObject();
}
