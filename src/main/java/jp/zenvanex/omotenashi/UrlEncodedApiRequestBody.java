/*
 * Keeps parameters in insertion order and renders them two ways: getBytes joins URL-encoded
 * key=value pairs with & as UTF-8, and getJSONObject gives the same map as JSON, which the string
 * constructor reads back. Builder turns null values into empty strings and copies its map on
 * build, so later addParam calls leave a built body unchanged.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.http.ApiRequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form body (application/x-www-form-urlencoded, UTF-8). A retried request rebuilds it from the
 * JSON form kept in the retry queue.
 */
class UrlEncodedApiRequestBody implements ApiRequestBody {

    @NonNull
    private final Map<String, String> mParams;

    private UrlEncodedApiRequestBody(@NonNull Map<String, String> params) {
        mParams = params;
    }

    UrlEncodedApiRequestBody(@NonNull String json) {
        mParams = new LinkedHashMap<>();
        try {
            final JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // On malformed JSON the error is logged and the body keeps the pairs read before
                // it, so an unparsable string gives an empty body.
                mParams.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    @Override
    @NonNull
    public byte[] getBytes() {
        final StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // Keys and values are both encoded, e.g. key NAME with value a b&c becomes
                // NAME=a+b%26c, since URLEncoder turns spaces into +.
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // Every Java platform must support UTF-8, so the catch only turns the checked
            // exception into an unchecked one.
            return builder.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @NonNull
    public JSONObject getJSONObject() {
        return new JSONObject(mParams);
    }

    static class Builder {

        @NonNull
        private final Map<String, String> mParams = new LinkedHashMap<>();

        @NonNull
        Builder addParam(@NonNull String key, @Nullable String value) {
            // Adding the same key twice keeps its first position in the order but the last value.
            mParams.put(key, value == null ? "" : value);
            return this;
        }

        @NonNull
        UrlEncodedApiRequestBody build() {
            return new UrlEncodedApiRequestBody(new LinkedHashMap<>(mParams));
        }
    }
}
