/*
 * Stand-in for the app store's billing library (not served here): a purchase as the store signs
 * it, read from its JSON (productId, type, purchaseToken, purchaseState).
 */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    String getType() {
        return mJson.optString("type", BillingClient.SkuType.INAPP);
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    /**
     * Returns the JSON's purchaseState as is, or 0 when absent, unlike the store's library, which
     * maps a stored 4 to PENDING and every other value to PURCHASED.
     */
    public int getPurchaseState() {
        return mJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + mOriginalJson;
    }

    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            mBillingResult = billingResult;
            mPurchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return mBillingResult;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
