/*
 * Stand-in for the app store's billing library (not served here): told whether a purchase was consumed.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
