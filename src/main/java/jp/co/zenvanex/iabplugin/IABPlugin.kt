/*
 * Bridges a Unity game to Google Play Billing. Unity-side code calls the singleton's public
 * methods, and results go back to Unity as string messages to the "IABManager" object through a
 * reflected UnityPlayer.UnitySendMessage. init must run first, because it stores the public key
 * and builds and connects the BillingClient that every later call uses. queryInventory or
 * querySubscription then fetches SKU details, reads owned purchases, verifies them and fills the
 * shared purchase cache, which purchaseProduct and consumeProduct depend on. Purchase results
 * arrive through onPurchasesUpdated and pass through the same processPurchases step on a
 * background coroutine.
 */
package jp.co.zenvanex.iabplugin

import android.app.Activity
import android.content.ContentValues.TAG
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import java.lang.reflect.Field

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The single shared instance is reached through instance(). The object is both the BillingClient's
 * purchase listener and its connection listener, so purchase updates and connection events for the
 * one client all arrive here.
 */
class IABPlugin private constructor() : PurchasesUpdatedListener, BillingClientStateListener {
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Holds the details from the most recent SKU query, whether in-app or subscription. Each query
     * replaces the list, so after queryInventory followed by querySubscription, only subscription
     * SKUs can be bought through purchaseProduct.
     */
    private var skus: List<SkuDetails>? = null
    private lateinit var initializeCallback: InitializeCallback
    private lateinit var queryInventoryCallback: QueryInventoryCallback
    private lateinit var purchaseCallback: PurchaseCallback
    private lateinit var consumeCallback: ConsumeCallback
    /**
     * Becomes true when any SKU details response arrives, including a failed one. When it is
     * false, consumeProduct only warns, while purchaseProduct warns and also returns early.
     */
    private var hasQueriedInventory = false
    /**
     * Cache of known purchases that purchaseProduct and consumeProduct match by sku, ignoring
     * case. queryPurchasesAsync clears it, processPurchases adds verified and pending entries, and
     * a successful consume removes its entry.
     */
    internal val purchasesResult = HashSet<Purchase>()
    /**
     * Holds the last list passed to queryInventory. consumeProduct consumes a purchase whose sku
     * is in this list by exact, case-sensitive match, and otherwise only acknowledges it unless
     * the requested sku ends in ".rew".
     */
    private var INAPP_SKUS = emptyList<String>()
    /**
     * Holds the last list passed to querySubscription; it is only read for that call's details
     * query.
     */
    private var SUBS_SKUS = emptyList<String>()

    internal var pluginLogger = IABPluginLogger()

    /**
     * Both fields are looked up once in init by reflection. If the Unity runtime classes are
     * absent they stay uninitialized, getActivity then returns null, and UnitySendMessage fails
     * inside its catch.
     */
    private lateinit var unityPlayerClass: Class<*>
    private lateinit var unityPlayerActivityField: Field

    companion object {
        private const val LOG_TAG = "BillingRepositoryForUnity"
        private lateinit var sharedInstance: IABPlugin

        @JvmStatic
        fun instance(): IABPlugin {
            // Creates the instance on the first call and reuses it afterwards, so the client,
            // cache and SKU lists are shared by every caller.
            if (!this::sharedInstance.isInitialized) {
                sharedInstance = IABPlugin()
                Log.i(TAG, "instance created")
            }
            return sharedInstance
        }
    }

    /**
     * Runs once, when instance() first creates the object. Failures are only logged, leaving the
     * two reflection fields uninitialized.
     */
    init {
        try {
            unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            unityPlayerActivityField = Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity")
        } catch (e: ClassNotFoundException) {
            pluginLogger.infomation(LOG_TAG, "could not find UnityPlayer class: ${e.message}")
        } catch (e: NoSuchFieldException) {
            pluginLogger.infomation(LOG_TAG, "No such field : ${e.message}")
        }
    }

    private fun getActivity(): Activity? {
        var activity: Activity? = null
        if (this::unityPlayerActivityField.isInitialized) {
            try {
                // currentActivity is a static field, so the class object is passed only as the
                // argument to Field.get. A null value or a failed cast ends in the catch below,
                // which logs and falls through to return null.
                activity = unityPlayerActivityField[unityPlayerClass] as Activity
                if (activity == null) {
                    pluginLogger.error(
                        LOG_TAG,
                        "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation"
                    )
                }
                return activity
            } catch (e: Exception) {
                pluginLogger.infomation(LOG_TAG, "error getting currentActivity: ${e.message}")
            }
        }
        pluginLogger.error(LOG_TAG, "could not find com.unity3d.player.UnityPlayer currentActivity")
        return null
    }

    /**
     * Connect to Google Play
     */
    fun init(publicKey: String, callback: InitializeCallback) {
        // The key must be set here because isSignatureValid reads it for every purchase processed
        // later.
        this.initializeCallback = callback
        Security.BASE_64_ENCODED_PUBLIC_KEY = publicKey
        pluginLogger.debug(LOG_TAG, "start instantiateAndConnectToPlayBillingService")
        instantiateAndConnectToPlayBillingService()
    }
    /**
     * BillingClient初期化
     */
    private fun instantiateAndConnectToPlayBillingService() {
        // Needs a live Unity activity: if getActivity returns null the !! throws, so init can only
        // succeed while UnityPlayer.currentActivity is set. enablePendingPurchases lets PENDING
        // purchases reach processPurchases.
        playStoreBillingClient =
            BillingClient.newBuilder(getActivity()!!.applicationContext).enablePendingPurchases().setListener(this).build()
        connectToPlayBillingService()
    }

    private fun connectToPlayBillingService(): Boolean {
        pluginLogger.debug(LOG_TAG, "connectToPlayBillingService")
        // Returns true only when a new connection attempt was started; a client that is already
        // ready is left alone and false is returned. The attempt's outcome arrives later in
        // onBillingSetupFinished.
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Google Play への接続の準備が完了したときに呼び出されます。
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Maps the setup result to one of two Unity messages: BillingSupported on OK, and
        // BillingNotSupported with the debug message for every other code, BILLING_UNAVAILABLE
        // included.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                pluginLogger.debug(LOG_TAG, "onBillingSetupFinished successfully")
                UnitySendMessage("BillingSupported", "")
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                UnitySendMessage("BillingNotSupported", billingResult.debugMessage)
            }
            else ->
                pluginLogger.debug(LOG_TAG, billingResult.debugMessage).also {
                    UnitySendMessage("BillingNotSupported", billingResult.debugMessage)
                }
        }
    }
    /**
     * Sends the method name and parameter to the Unity object "IABManager", and a null parameter
     * is sent as an empty string. Any reflection failure, including an absent class, is caught and
     * only logged, so callers never see an exception from here.
     */
    internal fun UnitySendMessage(
        method: String,
        parameter: String?
    ) {
        try {
            val unityClazz = Class.forName(
                "com.unity3d.player.UnityPlayer"
            )
            val m = unityClazz.getMethod(
                "UnitySendMessage", String::class.java,
                String::class.java, String::class.java
            )
            // UnitySendMessage is static, so Method.invoke ignores the receiver argument. Reading
            // unityPlayerClass when init did not set it still throws, and the catch below absorbs
            // that.
            m.invoke(
                unityPlayerClass, "IABManager",
                method, parameter ?: ""
            )
        } catch (e: Exception) {
            pluginLogger.infomation(LOG_TAG, "Could not find UnitySendMessage method. ${e.message}")
        }
    }
    /**
     * Google Play との接続が切れたときに呼び出されます。
     */
    override fun onBillingServiceDisconnected() {
        pluginLogger.debug(LOG_TAG, "onBillingServiceDisconnected")
        // Reconnects at once, and the new setup result is reported to Unity again through
        // onBillingSetupFinished.
        connectToPlayBillingService()
    }

    fun querySubscription(skus: Array<String>, callback: QueryInventoryCallback) {
        this.queryInventoryCallback = callback
        pluginLogger.infomation(LOG_TAG, "querySubscription")
        SUBS_SKUS = skus.toList()
        // Asks the client on every call. If the feature check reports a disconnect, a reconnect
        // starts and this call still reports QueryInventoryFailed.
        if (isSubscriptionSupported()) {
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, SUBS_SKUS)
        } else {
            UnitySendMessage("QueryInventoryFailed", "No subscription support")
        }
    }

    /**
     * 購入情報を取得する
     */
    fun queryInventory(skus: Array<String>, callback: QueryInventoryCallback) {
        this.queryInventoryCallback = callback
        pluginLogger.infomation(LOG_TAG, "queryInventory")
        INAPP_SKUS = skus.toList()
        // Only the SKU details lookup starts here; purchases are read after the details arrive,
        // inside the lookup's callback.
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, INAPP_SKUS)
    }
    /**
     * iabの購入対象商品の詳細を取得する
     * @param skuType @BillingClient.SkuType
     * @param skuList インアプリ課金商品又はサブスクリプションの識別子一覧
     */
    private fun querySkuDetailsAsync(
        @BillingClient.SkuType skuType: String,
        skuList: List<String>
    ) {
        // In the lookup's callback, the result list replaces skus (a null result stays null). On
        // OK the chain continues to queryPurchasesAsync(true), which ends with a
        // QueryInventorySucceeded message; any other code sends QueryInventoryFailed and stops.
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList).setType(skuType).build()
        pluginLogger.debug(LOG_TAG, "querySkuDetailsAsync for $skuType")
        playStoreBillingClient.querySkuDetailsAsync(
            params
        ) { billingResult, skuDetailsList ->
            hasQueriedInventory = true
            skus = skuDetailsList
            var array = JSONArray()
            when (billingResult.responseCode) {

                BillingClient.BillingResponseCode.OK -> {
                    (skuDetailsList ?: emptyList<SkuDetails>()).also {
                        if (it.isNotEmpty()) {
                            for (details in (skuDetailsList ?: emptyList<SkuDetails>())) {
                                array.put(JSONObject(details.originalJson))
                            }
                        }
                    }
                    // Passing true marks the query path, so processPurchases reports
                    // QueryInventorySucceeded with both purchases and SKU details instead of
                    // PurchaseSucceeded.
                    queryPurchasesAsync(true)
                }
                else -> {
                    UnitySendMessage("QueryInventoryFailed", billingResult.debugMessage)
                    pluginLogger.error(LOG_TAG, billingResult.debugMessage)
                }
            }
        }
    }

    /**
     * 購入履歴を取得する
     */
    private fun queryPurchasesAsync(fromQuerySkuDetail: Boolean) {
        // Clears the cache first, so afterwards it holds only purchases the client reports now
        // that pass verification or are pending. INAPP purchases are always read, and SUBS
        // purchases only when subscriptions are supported; both are merged into one set before
        // processing.
        pluginLogger.debug(LOG_TAG, "queryPurchasesAsync called")
        purchasesResult.clear()
        val purchases = HashSet<Purchase>()
        var result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        /**
         * INAPPの購入履歴チェック
         */
        pluginLogger.debug(
            LOG_TAG,
            "queryPurchasesAsync INAPP results: ${result?.purchasesList?.size}"
        )
        // A null result or list adds nothing, so the set may stay empty.
        result?.purchasesList?.apply { purchases.addAll(this) }

        /**
         * サブスクリプションの購入履歴チェック
         */
        if (isSubscriptionSupported()) {
            result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            result?.purchasesList?.apply { purchases.addAll(this) }
            pluginLogger.debug(
                LOG_TAG,
                "queryPurchasesAsync SUBS results: ${result?.purchasesList?.size}"
            )
        }
        processPurchases(purchases, fromQuerySkuDetail)
    }

    /**
     * Refreshes the cache from the client and reports through PurchaseSucceeded, carrying the last
     * verified purchase, or "{}" when there is none.
     */
    fun queryPurchases(callback: PurchaseCallback) {
        this.purchaseCallback = callback
        queryPurchasesAsync(false)
    }

    /**
     * アイテムを購入する
     */
    fun purchaseProduct(
        sku: String,
        developerPayload: String,
        callback: PurchaseCallback
    ) {
        // The loop below sends PurchaseFailed once for each cached purchase whose sku matches
        // ignoring case, and the method then still goes on to the details lookup.
        this.purchaseCallback = callback
        if (!hasQueriedInventory) {
            pluginLogger.warn(LOG_TAG, IABConstants.NOT_QUERY_INVENTORY_ERROR)
        }
        for (purchase in purchasesResult) {
            if (purchase.sku.equals(sku, true)) {
                pluginLogger.infomation(
                    LOG_TAG,
                    "Attempting to purchase an item that has already been purchased. That is probably not a good idea: $sku"
                )
                UnitySendMessage(
                    "PurchaseFailed",
                    purchase.toString()
                )
            }
        }

        // Without a prior SKU query that returned details, nothing is launched and Unity gets no
        // message.
        if (!hasQueriedInventory || skus == null || skus!!.isEmpty()) {
            pluginLogger.warn(
                LOG_TAG,
                "CANNOT fetch sku type due to either inventory not being queried or it returned no valid skus."
            )
            return
        }

        // Matches ignoring case, so a request for "Gem_Pack" finds the details for "gem_pack".
        // With no match the method returns silently, with no Unity message. The !! needs a current
        // Unity activity.
        for (details in (skus ?: emptyList())) {
            if (details.sku.equals(sku, true)) {
                val activity = getActivity()!!
                launchBillingFlow(activity, details, developerPayload)
                return
            }
        }
    }


    /**
     * アイテムを購入した時に BillingClient からレスポンスを受け取った時に呼ばれる
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        pluginLogger.debug(LOG_TAG, "onPurchasesUpdated called")
        // OK feeds the purchases into processPurchases with false, so Unity receives
        // PurchaseSucceeded; OK with a null list sends nothing.
        when (billingResult.responseCode) {
            // SERVICE_DISCONNECTED only reconnects; no message is sent to Unity for the failed
            // attempt.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                connectToPlayBillingService()
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    processPurchases(purchases.toSet(), false)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                UnitySendMessage("PurchaseCancelled", null)
            }
            // ITEM_ALREADY_OWNED rebuilds the cache from the client and reports through the same
            // PurchaseSucceeded path as a new purchase.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                pluginLogger.debug(LOG_TAG, billingResult.debugMessage)
                queryPurchasesAsync(false)
            }
            else -> {
                pluginLogger.infomation(LOG_TAG, billingResult.debugMessage)
                UnitySendMessage("PurchaseFailed", billingResult.debugMessage)
            }
        }
    }
    /**
     * 購入したアイテムに必要な処理を行う
     * @param purchases 購入アイテム一覧
     */
    private fun processPurchases(purchases: Set<Purchase>, fromQuerySkuDetail: Boolean): Job {

        // Runs in a new IO-dispatcher scope on each call and returns at once. Messages are sent
        // from that background thread, and the cache changes here happen after the caller has
        // returned.
        return CoroutineScope(Job() + Dispatchers.IO).launch {

            pluginLogger.debug(LOG_TAG, "processPurchases called")
            pluginLogger.debug(
                LOG_TAG,
                "processPurchases purchasesResult $purchases"
            )

            // "purchases" is present only when the input set is non-empty. Each entry is the
            // purchase's own JSON fields plus "originalJson" and "signature" keys.
            val json = JSONObject()
            val safetyNetArr = JSONArray()
            val skusArr = JSONArray()
            var lastPurchaseJson = JSONObject()

            /**
             * 購入済みの商品の処理を設定
             */
            if (purchases.count() > 0) {
                purchases.forEach { purchase ->
                    pluginLogger.debug(
                        LOG_TAG,
                        "processPurchases purchase.purchaseState ${purchase.purchaseState}"
                    )
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            // PURCHASED entries are cached and reported only when the signature
                            // verifies with the key from init; a purchase that fails the check is
                            // dropped without a message. PENDING entries are cached but not
                            // reported, and other states are ignored.
                            if (isSignatureValid(purchase)) {
                                (this@IABPlugin).purchasesResult.add(purchase)
                                safetyNetArr.apply {
                                    JSONObject(purchase.originalJson).apply {
                                        put("originalJson", purchase.originalJson)
                                        put("signature", purchase.signature)
                                    }.also {
                                        // Each verified purchase overwrites this value. With two
                                        // verified purchases, PurchaseSucceeded carries whichever
                                        // one the set iterates last; with none, it stays an empty
                                        // object and is sent as "{}".
                                        lastPurchaseJson = it
                                        put(it)
                                    }
                                }
                            }
                        }

                        Purchase.PurchaseState.PENDING -> {
                            (this@IABPlugin).purchasesResult.add(purchase)
                            pluginLogger.debug(
                                LOG_TAG,
                                "Received a pending purchase of SKU: ${purchase.sku}"
                            )
                        }
                    }
                }
                json.put("purchases", safetyNetArr)
            }

            /**
             * 結果をUnityへ送信する
             */
            if (fromQuerySkuDetail) {
                // Only on the query path: every cached SKU detail goes under "skus" (an empty
                // array when skus is null or empty), and the whole object is sent as
                // QueryInventorySucceeded.
                if (!(skus ?: emptyList<SkuDetails>()).isEmpty()) {
                    for (it in skus ?: emptyList<SkuDetails>()) {
                        pluginLogger.infomation(LOG_TAG, "商品詳細：" + it.originalJson)
                        skusArr.put(JSONObject(it.originalJson))
                    }
                }
                json.put("skus", skusArr)
                UnitySendMessage(
                    "QueryInventorySucceeded",
                    json.toString()
                )
            } else {
                // Sent even when no purchase passed verification, in which case the payload is
                // "{}".
                UnitySendMessage(
                    "PurchaseSucceeded",
                    lastPurchaseJson.toString()
                )
            }
        }
    }

    /**
     * 受信したデータの署名を検証します。
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Passes the key stored by init, the purchase's original JSON and its signature to
        // Security.verifyPurchase.
        return Security.verifyPurchase(
            Security.BASE_64_ENCODED_PUBLIC_KEY,
            purchase.originalJson,
            purchase.signature
        )
    }

    /**
     * サブスクリプションが現在のデバイスでサポートされているかチェックします。
     */
    private fun isSubscriptionSupported(): Boolean {

        // Returns true only when the feature check is OK. SERVICE_DISCONNECTED starts a reconnect
        // but still returns false, so subscription steps are skipped for that call.
        var succeeded = false
        val billingResult =
            playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                connectToPlayBillingService()
            BillingClient.BillingResponseCode.OK ->
                succeeded = true

            else -> pluginLogger.warn(
                LOG_TAG,
                "isSubscriptionSupported() error: ${billingResult.debugMessage}"
            )
        }
        return succeeded
    }

    /**
     * 購入情報から判断し、適切な購入用フローを起動します。
     */
    private fun launchBillingFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        developerPayload: String
    ) {
        if (developerPayload == "subscription") {
            getOldSku(skuDetails.sku)
            val purchaseParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            playStoreBillingClient.launchBillingFlow(activity, purchaseParams)
        } else {
            val purchaseParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            playStoreBillingClient.launchBillingFlow(activity, purchaseParams)
        }
    }


    /**
     * @return 購入済み商品情報
     */
    private fun getPurchasedProductForSku(sku: String): Purchase? {
        // Returns the first cached purchase whose sku matches ignoring case, or null. When several
        // match, set order decides which one is returned.
        for (purchase in purchasesResult) {
            if (purchase.sku.equals(sku, true)) {
                return purchase
            }
        }
        return null
    }


    /**
     * 購入後にインアプリ商品かサブスクリプションであるかに応じて任意の処理を行う
     */
    fun consumeProduct(
        sku: String,
        callback: ConsumeCallback
    ) {
        this.consumeCallback = callback

        pluginLogger.debug(LOG_TAG, "consumeProduct")
        if (!hasQueriedInventory) {
            pluginLogger.warn(LOG_TAG, IABConstants.NOT_QUERY_INVENTORY_ERROR)
        }

        // The purchase must be cached and in state PURCHASED. A missing or pending one sends
        // ConsumePurchaseFailed and returns.
        val purchase = getPurchasedProductForSku(sku)
        if (purchase == null ||
            purchase.purchaseState != Purchase.PurchaseState.PURCHASED
        ) {
            pluginLogger.infomation(
                LOG_TAG,
                "Attempting to consume an item that has not been purchased. sku: $sku"
            )
            UnitySendMessage(
                "ConsumePurchaseFailed",
                "$sku: you cannot consume onSuccess project that has not been purchased or if you have not first queried your inventory to retreive the purchases."
            )
            return
        }

        /**
         * サブスクではない商品は即消費
         */
        if (INAPP_SKUS.contains(purchase.sku)
            || sku.endsWith(".rew")
        ) {
            // Consumes when the cached purchase's sku is exactly in INAPP_SKUS or the requested
            // sku ends in ".rew". For example, requesting "coins.rew" consumes even if only
            // subscriptions were queried. Requesting "Coins" for a cached "coins" also consumes
            // when INAPP_SKUS holds "coins", because the list check uses purchase.sku. All other
            // purchases are only acknowledged.
            handleConsumablePurchasesAsync(mutableListOf(purchase))
        } else {
            acknowledgeNonConsumablePurchasesAsync(mutableListOf(purchase))
        }
    }

    /**
     * 消費型の商品を消費します
     */
    private fun handleConsumablePurchasesAsync(consumables: MutableList<Purchase>) {
        // Starts consumeAsync with each purchase's token. On OK the purchase leaves the cache, so
        // a second consumeProduct for it fails, and Unity gets ConsumePurchaseSucceeded with the
        // purchase's toString text. Any other code sends ConsumePurchaseFailed with the debug
        // message.
        pluginLogger.debug(LOG_TAG, "handleConsumablePurchasesAsync called")
        consumables.apply {
            forEach { purchase ->
                pluginLogger.debug(
                    LOG_TAG,
                    "handleConsumablePurchasesAsync foreach  ${purchase.sku}:purchaseState:${purchase.purchaseState}"
                )
                val params = ConsumeParams.newBuilder().setPurchaseToken(
                    purchase.purchaseToken
                ).build()
                playStoreBillingClient.consumeAsync(
                    params
                ) { billingResult, purchaseToken ->
                    pluginLogger.debug(
                        LOG_TAG,
                        "responseCode:${billingResult.responseCode},debugMessage:${billingResult.debugMessage}"
                    )
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            if (purchasesResult.contains(purchase)) {
                                purchasesResult.remove(purchase)
                            }
                            UnitySendMessage("ConsumePurchaseSucceeded", purchase.toString())
                        }
                        else -> UnitySendMessage("ConsumePurchaseFailed", billingResult.debugMessage)
                    }
                }
            }
        }
    }

    /**
     * 消費性以外の商品を処理します
     */
    private fun acknowledgeNonConsumablePurchasesAsync(nonConsumables: MutableList<Purchase>) {
        // Acknowledges each purchase by its token. The outcome, success or not, is only logged: no
        // Unity message is sent and the cache is left as it is.
        nonConsumables.apply {
            forEach { purchase ->
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken).build()
                playStoreBillingClient.acknowledgePurchase(
                    params
                ) { billingResult ->
                    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        pluginLogger.debug(
                            LOG_TAG,
                            "acknowledgeNonConsumablePurchasesAsync response is ${billingResult.responseCode}, ${billingResult.debugMessage}"
                        )
                    } else {
                        pluginLogger.debug(
                            LOG_TAG,
                            "acknowledgeNonConsumablePurchasesAsync response is ${billingResult.responseCode}"
                        )
                    }
                }
            }
        }
    }

    /**
     * debugログの出力します。
     */
    fun useDebugLog(isUseDebugLog: Boolean) {
        // Sets a flag on the logger class itself rather than on pluginLogger, so it applies to
        // every IABPluginLogger.
        IABPluginLogger.isDebug = isUseDebugLog
    }

    /**
     * Returns an empty string for any input.
     */
    private fun getOldSku(sku: String): String {
        return ""
    }

}
