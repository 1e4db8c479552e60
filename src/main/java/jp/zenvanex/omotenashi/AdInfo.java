/*
 * Holds one ad entry (id, image URL, a hash of that URL, ad type and priority) and converts
 * between arrays of these entries and JSON. buildFromJsonString turns a server response array into
 * instances, tagging each with the type the caller passes. getDescription renders an array back
 * into indented JSON for logging. Instances do not change once built.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {

    private final int mId;
    @NonNull
    private final String mUrl;
    @NonNull
    private final String mHash;
    @NonNull
    private final String mType;
    private final int mPriority;

    public AdInfo(final int id, @NonNull final String imageUrl, @NonNull final String type, final int priority) {
        mId = id;
        mUrl = imageUrl;
        // The hash is derived once from the URL at construction, so getHash always corresponds to
        // the URL stored here.
        mHash = Hash.string2MD5(imageUrl);
        mType = type;
        mPriority = priority;
    }

    /**
     * Expects a JSON array of objects with an integer "id", a string "image_url" and an optional
     * integer "priority". Any JSONException, from malformed text or a missing required key,
     * discards the whole result and returns null rather than a partial array. An empty array "[]"
     * yields an empty AdInfo array.
     */
    @Nullable
    public static AdInfo[] buildFromJsonString(final String jsonString, final String type) {
        AdInfo[] result;
        try {
            final JSONArray jsonArray = new JSONArray(jsonString);
            result = new AdInfo[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject adJson = (JSONObject) jsonArray.get(i);

                final int id = adJson.getInt("id");
                final String imageUrl = adJson.getString("image_url");
                // isNull is true both for an absent key and for JSON null, so either case gives
                // priority 1.
                final int priority = adJson.isNull("priority") ? 1 : adJson.getInt("priority");

                result[i] = new AdInfo(id, imageUrl, type, priority);
            }
        } catch (final JSONException e) {
            OmoteLog.printStackTrace(e);
            result = null;
        }
        return result;
    }

    @NonNull
    public static String getDescription(@NonNull final AdInfo[] adInfoArray) {
        // Returned unchanged if building the JSON fails.
        String description = "Invalid AdInfo";

        try {
            final JSONArray jsonArray = new JSONArray();

            for (final AdInfo info : adInfoArray) {
                final JSONObject jsonObj = new JSONObject();
                jsonObj.put("id", info.getId());
                // Written under "url", not "image_url", so this output is not in the form
                // buildFromJsonString reads.
                jsonObj.put("url", info.getUrl());
                jsonObj.put("hash", info.getHash());
                jsonObj.put("type", info.getType());
                jsonObj.put("priority", info.getPriority());
                jsonArray.put(jsonObj);
            }

            // Indents nested values by four spaces so the log output is readable.
            description = jsonArray.toString(4);
        } catch (final JSONException e) {
            // nop
        }

        return description;
    }

    @NonNull
    public String getHash() {
        return mHash;
    }

    public int getId() {
        return mId;
    }

    public int getPriority() {
        return mPriority;
    }

    @NonNull
    public String getType() {
        return mType;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }
}
