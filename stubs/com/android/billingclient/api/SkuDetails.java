/*
 * Stand-in for the app store's billing library (not served here): a product's details, read from
 * the store's JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final String mSku;

    public SkuDetails(String originalJson) {
        mOriginalJson = originalJson;
        try {
            mSku = new JSONObject(originalJson).getString("productId");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSku() {
        return mSku;
    }
}
