/*
 * Drives IABPlugin the way Unity would and checks only the messages it posts, read through
 * UnityPlayer.messages and UnityHost. setUp starts the host activity, builds a plug-in through its
 * private constructor and, once per run, makes a 2048-bit RSA key pair; init hands the public key
 * to the plug-in, so purchases made by signed verify. payWith swaps in a PaidStore by reflection
 * so purchases can be owned and bought. Each test calls init first, since the message counts it
 * waits on start from init's single answer.
 */
package jp.co.zenvanex.iabplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import com.unity3d.player.UnityPlayer;

import jp.zenvanex.omotenashi.UnityHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IABPlugin as Unity drives it: it answers only through UnitySendMessage. Each test but the first
 * makes a fresh plug-in by reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {

    /**
     * Static so the slow key generation happens once and every test signs and verifies with the
     * same pair.
     */
    private static KeyPair keys;

    private IABPlugin plugin;

    /** Callbacks are Unity's; the plug-in answers through UnitySendMessage. */
    private final InitializeCallback initCallback = new InitializeCallback() {
        public void onSuccess() { }
        public void onError(int errorCode, String errorMessage) { }
    };
    private final QueryInventoryCallback queryCallback = new QueryInventoryCallback() {
        public void onSuccess(String json) { }
        public void onError(int errorCode, String errorMessage) { }
    };
    private final PurchaseCallback purchaseCallback = new PurchaseCallback() {
        public void onSuccess(String json) { }
        public void onCancel() { }
        public void onError(int errorCode, String errorMessage) { }
    };
    private final ConsumeCallback consumeCallback = new ConsumeCallback() {
        public void onSuccess(String json) { }
        public void onError(int errorCode, String errorMessage) { }
    };

    /**
     * Test code alone makes the store paid: it owns the purchases it is given and a purchase
     * flow completes with them.
     */
    static final class PaidStore extends BillingClient {
        /**
         * The given purchases go into the inherited ownedPurchases list, which launchBillingFlow
         * reports back in full.
         */
        PaidStore(Context context, PurchasesUpdatedListener listener, Purchase... owned) {
            super(context, listener);
            Collections.addAll(ownedPurchases, owned);
        }

        @Override
        public BillingResult launchBillingFlow(android.app.Activity activity, BillingFlowParams params) {
            // Every owned purchase is reported, whatever product was asked for; the listener is
            // the plug-in, as payWith passes it in.
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), ownedPurchases);
            return new BillingResult(BillingResponseCode.OK, "");
        }

        boolean isAcknowledged(Purchase purchase) {
            // A purchase counts as acknowledged once its token is in the inherited
            // acknowledgedTokens set.
            return acknowledgedTokens.contains(purchase.getPurchaseToken());
        }
    }

    @Before
    public void setUp() throws Exception {
        UnityHost.startActivity();
        final Constructor<IABPlugin> constructor = IABPlugin.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        plugin = constructor.newInstance();
        if (keys == null) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
    }

    @After
    public void tearDown() {
        // Restores the availability flag that initReportsAStoreWithoutBilling turns off, so later
        // tests start with billing available.
        BillingClient.standInStoreAvailable = true;
    }

    /** Starts billing and waits for its answer, the first message Unity gets. */
    private void init() {
        plugin.init(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), initCallback);
        // Waits for exactly one message, so init must be the first call that makes the plug-in
        // post anything.
        UnityHost.runUntil(() -> UnityPlayer.messages.size() == 1);
    }

    /**
     * Signs the purchase JSON with the private key using SHA1withRSA over its UTF-8 bytes, as
     * Security.verifyPurchase checks; the token comes from the SKU, e.g. token-coins_100.
     */
    private static Purchase signed(String sku, String type, int state) throws Exception {
        final String json = new JSONObject().put("productId", sku).put("type", type)
                .put("purchaseToken", "token-" + sku).put("purchaseState", state).toString();
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    private PaidStore payWith(Purchase... owned) throws Exception {
        // The plug-in serves as both the purchase listener and the connection listener; the
        // context is null.
        final PaidStore store = new PaidStore(null, plugin, owned);
        store.startConnection(plugin);
        // Replaces the plug-in's private client field, so later calls reach this store; each
        // payWith call replaces the previous store.
        final Field client = IABPlugin.class.getDeclaredField("playStoreBillingClient");
        client.setAccessible(true);
        client.set(plugin, store);
        return store;
    }

    @Test
    public void initConnectsTheStore() {
        // Uses the shared instance rather than the one from setUp; the expected answer goes to
        // object IABManager as BillingSupported with an empty argument.
        plugin = IABPlugin.instance();
        init();
        assertArrayEquals(new String[] {"IABManager", "BillingSupported", ""}, UnityPlayer.messages.get(0));
    }

    @Test
    public void initReportsAStoreWithoutBilling() {
        // With the store unavailable, init answers BillingNotSupported and both queries fail, the
        // second with the subscription message.
        BillingClient.standInStoreAvailable = false;
        init();
        assertEquals(1, UnityHost.messages("BillingNotSupported").size());
        plugin.queryInventory(new String[] {"coins_100"}, queryCallback);
        UnityHost.runUntil(() -> UnityHost.messages("QueryInventoryFailed").size() == 1);
        plugin.querySubscription(new String[] {"premium_monthly"}, queryCallback);
        UnityHost.runUntil(() -> UnityHost.messages("QueryInventoryFailed").size() == 2);
        assertEquals("No subscription support", UnityHost.messages("QueryInventoryFailed").get(1));
        assertTrue(UnityHost.messages("QueryInventorySucceeded").isEmpty());
    }

    @Test
    public void queriesReturnTheStoresDetailsForTheAskedProducts() throws Exception {
        init();
        // An unknown product id is left out rather than failing the query, so only coins_100 comes
        // back, with the store's price.
        plugin.queryInventory(new String[] {"coins_100", "no_such_product"}, queryCallback);
        UnityHost.runUntil(() -> UnityHost.messages("QueryInventorySucceeded").size() == 1);
        final JSONArray skus = new JSONObject(UnityHost.messages("QueryInventorySucceeded").get(0)).getJSONArray("skus");
        assertEquals(1, skus.length());
        assertEquals("coins_100", skus.getJSONObject(0).getString("productId"));
        assertEquals("¥120", skus.getJSONObject(0).getString("price"));

        plugin.querySubscription(new String[] {"premium_monthly"}, queryCallback);
        UnityHost.runUntil(() -> UnityHost.messages("QueryInventorySucceeded").size() == 2);
        assertEquals("premium_monthly", new JSONObject(UnityHost.messages("QueryInventorySucceeded").get(1))
                .getJSONArray("skus").getJSONObject(0).getString("productId"));
    }

    @Test
    public void theStandInStoreTakesNoPaymentAndAnUnqueriedSkuSendsNothing() {
        init();
        // Before any query the plug-in has no details for coins_100, so the purchase posts nothing
        // and the count stays at init's one message.
        plugin.purchaseProduct("coins_100", "payload", purchaseCallback);
        UnityHost.runFor(100);
        assertEquals(1, UnityPlayer.messages.size());

        plugin.queryInventory(new String[] {"coins_100"}, queryCallback);
        UnityHost.runUntil(() -> UnityHost.messages("QueryInventorySucceeded").size() == 1);
        // coins_500 was not among the queried products, so again nothing is posted; the count rose
        // only by the query's answer.
        plugin.purchaseProduct("coins_500", "payload", purchaseCallback);
        UnityHost.runFor(100);
        assertEquals(2, UnityPlayer.messages.size());

        // Once queried, coins_100 reaches the store without PaidStore, which takes no payment:
        // Unity hears PurchaseCancelled with an empty argument, and queryPurchases then reports an
        // empty JSON object.
        plugin.purchaseProduct("coins_100", "payload", purchaseCallback);
        UnityHost.runUntil(() -> UnityPlayer.messages.size() == 3);
        assertEquals(Collections.singletonList(""), UnityHost.messages("PurchaseCancelled"));
        plugin.queryPurchases(purchaseCallback);
        UnityHost.runUntil(() -> UnityPlayer.messages.size() == 4);
        assertEquals(Collections.singletonList("{}"), UnityHost.messages("PurchaseSucceeded"));
    }

    @Test
    public void aPaidPurchaseIsReportedOnlyWhenItsSignatureVerifies() throws Exception {
        init();
        // Signed with the test key and in state PURCHASED, so its signature verifies.
        final Purchase paid = signed("coins_100", "inapp", Purchase.PurchaseState.PURCHASED);
        payWith(paid);
        plugin.queryInventory(new String[] {"coins_100"}, queryCallback);
        UnityHost.runUntil(() -> UnityHost.messages("QueryInventorySucceeded").size() == 1);
        assertEquals(1, new JSONObject(UnityHost.messages("QueryInventorySucceeded").get(0)).getJSONArray("purchases").length());

        // Buying posts one PurchaseSucceeded carrying the original JSON and signature unchanged,
        // and one PurchaseFailed alongside it.
        plugin.purchaseProduct("coins_100", "payload", purchaseCallback);
        UnityHost.runUntil(() -> UnityHost.messages("PurchaseSucceeded").size() == 1);
        assertEquals(1, UnityHost.messages("PurchaseFailed").size());
        final JSONObject bought = new JSONObject(UnityHost.messages("PurchaseSucceeded").get(0));
        assertEquals("coins_100", bought.getString("productId"));
        assertEquals(paid.getOriginalJson(), bought.getString("originalJson"));
        assertEquals(paid.getSignature(), bought.getString("signature"));

        // Changing the product id in the JSON while keeping the old signature makes verification
        // fail, so queryPurchases reports {} as if nothing were owned.
        final Purchase forged = new Purchase(paid.getOriginalJson().replace("coins_100", "coins_500"), paid.getSignature());
        payWith(forged);
        plugin.queryPurchases(purchaseCallback);
        UnityHost.runUntil(() -> UnityHost.messages("PurchaseSucceeded").size() == 2);
        assertEquals("{}", UnityHost.messages("PurchaseSucceeded").get(1));

        // Putting the signed purchase back gives a full answer again, so the empty one came from
        // the signature alone.
        payWith(paid);
        plugin.queryPurchases(purchaseCallback);
        UnityHost.runUntil(() -> UnityHost.messages("PurchaseSucceeded").size() == 3);
        assertEquals(paid.getSignature(), new JSONObject(UnityHost.messages("PurchaseSucceeded").get(2)).getString("signature"));
    }

    @Test
    public void aPurchaseWhoseSignatureFailsIsNotConsumed() throws Exception {
        init();
        final Purchase paid = signed("coins_100", "inapp", Purchase.PurchaseState.PURCHASED);
        // The altered purchase claims coins_500, which is queried first so the plug-in has its
        // details before consuming.
        final Purchase forged = new Purchase(paid.getOriginalJson().replace("coins_100", "coins_500"), paid.getSignature());
        final PaidStore store = payWith(forged);
        plugin.queryInventory(new String[] {"coins_500"}, queryCallback);
        UnityHost.runUntil(() -> UnityHost.messages("QueryInventorySucceeded").size() == 1);

        plugin.consumeProduct("coins_500", consumeCallback);
        UnityHost.runUntil(() -> UnityHost.messages("ConsumePurchaseFailed").size() == 1);
        assertTrue(UnityHost.messages("ConsumePurchaseSucceeded").isEmpty());
        // The purchase is still owned afterwards, so a failed signature leaves the store's list
        // untouched.
        assertEquals(Collections.singletonList(forged), store.queryPurchases("inapp").getPurchasesList());
    }

    @Test
    public void aVerifiedItemIsConsumedOnceAndASubscriptionIsAcknowledged() throws Exception {
        init();
        final Purchase coins = signed("coins_100", "inapp", Purchase.PurchaseState.PURCHASED);
        // PENDING is signed correctly but not yet paid, so consuming coins_500 is expected to
        // fail.
        final Purchase pending = signed("coins_500", "inapp", Purchase.PurchaseState.PENDING);
        final Purchase premium = signed("premium_monthly", "subs", Purchase.PurchaseState.PURCHASED);
        final PaidStore store = payWith(coins, pending, premium);
        plugin.queryInventory(new String[] {"coins_100", "coins_500"}, queryCallback);
        UnityHost.runUntil(() -> UnityHost.messages("QueryInventorySucceeded").size() == 1);

        plugin.consumeProduct("coins_100", consumeCallback);
        UnityHost.runUntil(() -> UnityHost.messages("ConsumePurchaseSucceeded").size() == 1);
        // The success message is the purchase's toString text.
        assertEquals(coins.toString(), UnityHost.messages("ConsumePurchaseSucceeded").get(0));
        // These three calls are each counted as failures at the end: coins_100 was already
        // consumed, coins_500 is pending and unknown is not owned.
        plugin.consumeProduct("coins_100", consumeCallback);
        plugin.consumeProduct("coins_500", consumeCallback);
        plugin.consumeProduct("unknown", consumeCallback);

        assertFalse(store.isAcknowledged(premium));
        // A subscription is acknowledged rather than consumed, and posts no further
        // ConsumePurchaseSucceeded; the totals stay at one success and three failures.
        plugin.consumeProduct("premium_monthly", consumeCallback);
        UnityHost.runUntil(() -> store.isAcknowledged(premium));
        // Runs a further 100 ms so late messages land before the counts are checked.
        UnityHost.runFor(100);
        assertEquals(1, UnityHost.messages("ConsumePurchaseSucceeded").size());
        assertEquals(3, UnityHost.messages("ConsumePurchaseFailed").size());
    }
}
