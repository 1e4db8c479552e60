/*
 * Stand-in for the app store's billing library (not served here). It plays a store that sells
 * the products of a small built-in catalogue but takes no payment: a purchase flow always ends
 * cancelled and the store owns nothing for the user. Only a subclass (test code) can put owned
 * purchases into it. Answers are posted to the main looper, as the store answers on the main
 * thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Whether this device has the store at all; when false, connecting answers BILLING_UNAVAILABLE. */
    public static volatile boolean standInStoreAvailable = true;

    /** The catalogue: {type, productId, title, price, priceAmountMicros}. */
    private static final String[][] CATALOGUE = {
            {SkuType.INAPP, "coins_100", "100 Coins", "¥120", "120000000"},
            {SkuType.INAPP, "coins_500", "500 Coins", "¥490", "490000000"},
            {SkuType.INAPP, "bonus.rew", "Bonus", "¥100", "100000000"},
            {SkuType.SUBS, "premium_monthly", "Premium (monthly)", "¥480", "480000000"},
    };

    /** What the user owns in the store; the stand-in itself never adds to it. */
    protected final List<Purchase> ownedPurchases = new ArrayList<>();
    /** Tokens of owned purchases that were acknowledged. */
    protected final Set<String> acknowledgedTokens = new HashSet<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean mReady;

    protected BillingClient(Context context, PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        final boolean available = standInStoreAvailable;
        // Here isReady turns true at once, before the setup callback runs. In the real library it
        // becomes true only after startConnection's connection has succeeded.
        mReady = available;
        mMainHandler.post(() -> listener.onBillingSetupFinished(available
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device.")));
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!mReady) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ERROR, "Unknown feature: " + feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!mReady) {
            mMainHandler.post(() -> listener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            for (String[] product : CATALOGUE) {
                if (product[0].equals(params.getType()) && product[1].equals(sku)) {
                    details.add(new SkuDetails(String.format(
                            "{\"productId\":\"%s\",\"type\":\"%s\",\"title\":\"%s\",\"price\":\"%s\","
                                    + "\"price_amount_micros\":%s,\"price_currency_code\":\"JPY\"}",
                            product[1], product[0], product[2], product[3], product[4])));
                }
            }
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected."), null);
        }
        final List<Purchase> result = new ArrayList<>();
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (skuType.equals(purchase.getType())) {
                    result.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), result);
    }

    /** No payment is taken here: the flow ends as if the user cancelled it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
        }
        mMainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "No payment was made."), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * This and acknowledgePurchase check no connection and act on ownedPurchases whatever isReady
     * says. The real library answers SERVICE_DISCONNECTED when not connected.
     */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final Purchase owned = findOwned(token);
        final boolean consumed;
        synchronized (ownedPurchases) {
            consumed = owned != null && owned.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && ownedPurchases.remove(owned);
        }
        mMainHandler.post(() -> listener.onConsumeResponse(consumed
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned: " + token), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final String token = params.getPurchaseToken();
        final boolean owned = findOwned(token) != null;
        if (owned) {
            acknowledgedTokens.add(token);
        }
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(owned
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned: " + token)));
    }

    private Purchase findOwned(String token) {
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        /**
         * This does nothing here and build never requires it. The real builder throws
         * IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required.");
            }
            return new BillingClient(mContext, mListener);
        }
    }
}
