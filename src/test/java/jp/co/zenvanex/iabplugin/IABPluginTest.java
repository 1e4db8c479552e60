package jp.co.zenvanex.iabplugin;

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
import java.util.List;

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
 * IABPlugin as Unity drives it: created by reflection, answers only through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {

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
        PaidStore(Context context, PurchasesUpdatedListener listener, Purchase... owned) {
            super(context, listener);
            Collections.addAll(ownedPurchases, owned);
        }

        @Override
        public BillingResult launchBillingFlow(android.app.Activity activity, BillingFlowParams params) {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), ownedPurchases);
            return new BillingResult(BillingResponseCode.OK, "");
        }

        boolean isAcknowledged(Purchase purchase) {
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
        BillingClient.standInStoreAvailable = true;
        plugin.useDebugLog(false);
    }

    private String init() {
        plugin.init(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), initCallback);
        return awaitMessage("BillingSupported", "BillingNotSupported");
    }

    /** Waits for the next message, since the last one taken, to one of these methods: "method text". */
    private String awaitMessage(String... methods) {
        final List<String> wanted = java.util.Arrays.asList(methods);
        final String[][] found = new String[1][];
        UnityHost.runUntil(() -> {
            synchronized (UnityPlayer.messages) {
                for (int i = taken; i < UnityPlayer.messages.size(); i++) {
                    if (wanted.contains(UnityPlayer.messages.get(i)[1])) {
                        found[0] = UnityPlayer.messages.get(i);
                        taken = i + 1;
                        return true;
                    }
                }
            }
            return false;
        });
        assertEquals("IABManager", found[0][0]);
        return found[0][1] + " " + found[0][2];
    }

    private int taken;

    /** Messages to these methods not yet taken. */
    private int count(String... methods) {
        final List<String> wanted = java.util.Arrays.asList(methods);
        int n = 0;
        synchronized (UnityPlayer.messages) {
            for (int i = taken; i < UnityPlayer.messages.size(); i++) {
                n += wanted.contains(UnityPlayer.messages.get(i)[1]) ? 1 : 0;
            }
        }
        return n;
    }

    private static Purchase signed(String sku, String type, int state) throws Exception {
        final String json = new JSONObject().put("productId", sku).put("type", type)
                .put("purchaseToken", "token-" + sku).put("purchaseState", state).toString();
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    private PaidStore payWith(Purchase... owned) throws Exception {
        final PaidStore store = new PaidStore(null, plugin, owned);
        store.startConnection(plugin);
        final Field client = IABPlugin.class.getDeclaredField("playStoreBillingClient");
        client.setAccessible(true);
        client.set(plugin, store);
        awaitMessage("BillingSupported");
        return store;
    }

    @Test
    public void initConnectsTheStore() {
        assertEquals("BillingSupported ", init());
    }

    @Test
    public void initReportsAStoreWithoutBilling() {
        BillingClient.standInStoreAvailable = false;
        assertTrue(init().startsWith("BillingNotSupported "));
        plugin.queryInventory(new String[] {"coins_100"}, queryCallback);
        assertTrue(awaitMessage("QueryInventorySucceeded", "QueryInventoryFailed").startsWith("QueryInventoryFailed"));
        plugin.querySubscription(new String[] {"premium_monthly"}, queryCallback);
        assertEquals("QueryInventoryFailed No subscription support",
                awaitMessage("QueryInventorySucceeded", "QueryInventoryFailed"));
    }

    @Test
    public void queriesReturnTheStoresDetailsForTheAskedProducts() throws Exception {
        init();
        plugin.queryInventory(new String[] {"coins_100", "no_such_product"}, queryCallback);
        final String inventory = awaitMessage("QueryInventorySucceeded", "QueryInventoryFailed");
        assertTrue(inventory, inventory.startsWith("QueryInventorySucceeded "));
        final JSONArray skus = new JSONObject(inventory.substring("QueryInventorySucceeded ".length())).getJSONArray("skus");
        assertEquals(1, skus.length());
        assertEquals("coins_100", skus.getJSONObject(0).getString("productId"));
        assertEquals("¥120", skus.getJSONObject(0).getString("price"));

        plugin.querySubscription(new String[] {"premium_monthly"}, queryCallback);
        final String subscriptions = awaitMessage("QueryInventorySucceeded", "QueryInventoryFailed");
        assertEquals("premium_monthly", new JSONObject(subscriptions.substring("QueryInventorySucceeded ".length()))
                .getJSONArray("skus").getJSONObject(0).getString("productId"));
    }

    @Test
    public void theStandInStoreTakesNoPaymentAndAnUnqueriedSkuSendsNothing() {
        init();
        plugin.purchaseProduct("coins_100", "payload", purchaseCallback);
        UnityHost.runFor(100);
        assertEquals(0, count("PurchaseSucceeded", "PurchaseCancelled", "PurchaseFailed"));

        plugin.queryInventory(new String[] {"coins_100"}, queryCallback);
        awaitMessage("QueryInventorySucceeded");
        plugin.purchaseProduct("coins_500", "payload", purchaseCallback);
        UnityHost.runFor(100);
        assertEquals(0, count("PurchaseSucceeded", "PurchaseCancelled", "PurchaseFailed"));

        plugin.purchaseProduct("coins_100", "payload", purchaseCallback);
        assertEquals("PurchaseCancelled ", awaitMessage("PurchaseSucceeded", "PurchaseCancelled", "PurchaseFailed"));
        plugin.queryPurchases(purchaseCallback);
        assertEquals("PurchaseSucceeded {}", awaitMessage("PurchaseSucceeded"));
    }

    @Test
    public void aPaidPurchaseIsReportedOnlyWhenItsSignatureVerifies() throws Exception {
        init();
        final Purchase paid = signed("coins_100", "inapp", Purchase.PurchaseState.PURCHASED);
        payWith(paid);
        plugin.queryInventory(new String[] {"coins_100"}, queryCallback);
        final JSONObject inventory = new JSONObject(awaitMessage("QueryInventorySucceeded").substring(24));
        assertEquals(1, inventory.getJSONArray("purchases").length());

        plugin.purchaseProduct("coins_100", "payload", purchaseCallback);
        awaitMessage("PurchaseFailed");
        final JSONObject bought = new JSONObject(awaitMessage("PurchaseSucceeded").substring(18));
        assertEquals("coins_100", bought.getString("productId"));
        assertEquals(paid.getOriginalJson(), bought.getString("originalJson"));
        assertEquals(paid.getSignature(), bought.getString("signature"));

        final Purchase forged = new Purchase(paid.getOriginalJson().replace("coins_100", "coins_500"), paid.getSignature());
        payWith(forged);
        plugin.queryPurchases(purchaseCallback);
        assertEquals("PurchaseSucceeded {}", awaitMessage("PurchaseSucceeded"));

        payWith(paid);
        plugin.queryPurchases(purchaseCallback);
        assertEquals(paid.getSignature(), new JSONObject(awaitMessage("PurchaseSucceeded").substring(18)).getString("signature"));
    }

    @Test
    public void aVerifiedItemIsConsumedOnceAndASubscriptionIsAcknowledged() throws Exception {
        init();
        final Purchase coins = signed("coins_100", "inapp", Purchase.PurchaseState.PURCHASED);
        final Purchase pending = signed("coins_500", "inapp", Purchase.PurchaseState.PENDING);
        final Purchase premium = signed("premium_monthly", "subs", Purchase.PurchaseState.PURCHASED);
        final PaidStore store = payWith(coins, pending, premium);
        plugin.queryInventory(new String[] {"coins_100", "coins_500"}, queryCallback);
        awaitMessage("QueryInventorySucceeded");

        plugin.consumeProduct("coins_100", consumeCallback);
        assertEquals("ConsumePurchaseSucceeded " + coins, awaitMessage("ConsumePurchaseSucceeded", "ConsumePurchaseFailed"));
        plugin.consumeProduct("coins_100", consumeCallback);
        assertTrue(awaitMessage("ConsumePurchaseSucceeded", "ConsumePurchaseFailed").startsWith("ConsumePurchaseFailed"));
        plugin.consumeProduct("coins_500", consumeCallback);
        assertTrue(awaitMessage("ConsumePurchaseSucceeded", "ConsumePurchaseFailed").startsWith("ConsumePurchaseFailed"));
        plugin.consumeProduct("unknown", consumeCallback);
        assertTrue(awaitMessage("ConsumePurchaseSucceeded", "ConsumePurchaseFailed").startsWith("ConsumePurchaseFailed"));

        assertFalse(store.isAcknowledged(premium));
        plugin.consumeProduct("premium_monthly", consumeCallback);
        UnityHost.runUntil(() -> store.isAcknowledged(premium));
        assertEquals(0, count("ConsumePurchaseSucceeded", "ConsumePurchaseFailed"));
    }

    @Test
    public void debugLogIsSwitchedOn() {
        plugin.useDebugLog(true);
        assertTrue(IABPluginLogger.Companion.isDebug());
        plugin.useDebugLog(false);
        assertFalse(IABPluginLogger.Companion.isDebug());
    }
}
