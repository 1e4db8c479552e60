/*
 * Runs the SDK once as Unity would, under the host activity and the API server. It makes analytics
 * calls through OmotenashiBase, schedules a local notification through OmotenashiPush and reads
 * the accelerometer, then sets up billing and queries inventory through IABPlugin. After each
 * stage, runUntil or runFor lets posted work run, and the test asserts nothing.
 */
package jp.zenvanex.omotenashi;

import jp.co.zenvanex.iabplugin.IABPlugin;
import jp.co.zenvanex.iabplugin.InitializeCallback;
import jp.co.zenvanex.iabplugin.QueryInventoryCallback;
import jp.co.zenvanex.nativetask.NativePlugin;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;
import jp.zenvanex.omotenashi.unity.OmotenashiPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServerStandIn;

/**
 * The start: plays Unity's part once, under Robolectric as the Android host, and prints every
 * request the API server stand-in receives and every message Unity receives.
 * Run it alone with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnity() throws Exception {
        UnityHost.startActivity();
        try (ApiServerStandIn server = UnityHost.startServer()) {
            final OmotenashiBase omotenashi = new OmotenashiBase();
            omotenashi.initialize();
            omotenashi.sendConversion("viewer-1");
            omotenashi.sendSession();
            omotenashi.addParameter("item", "sword");
            omotenashi.sendLtv(300);
            UnityHost.runUntil(() -> server.requests("Ltv").size() == 1);

            final OmotenashiPush push = new OmotenashiPush();
            push.initialize();
            // The time is in epoch seconds, one hour ahead, and the last argument, 1, is the
            // notification id.
            push.scheduleLocalNotification("Come back to Sevens", System.currentTimeMillis() / 1000 + 3600,
                    "daily", LocalNotificationPriority.PRIORITY_VALUE_NORMAL, 1);
            UnityHost.runFor(200);

            System.out.println("NativePlugin.GetAccelerometerRotation() = " + NativePlugin.GetAccelerometerRotation());

            final IABPlugin billing = IABPlugin.instance();
            // The callbacks do nothing, so results are watched as the Unity messages
            // BillingSupported and QueryInventorySucceeded instead.
            billing.init("", new InitializeCallback() {
                public void onSuccess() { }
                public void onError(int errorCode, String errorMessage) { }
            });
            UnityHost.runUntil(() -> !UnityHost.messages("BillingSupported").isEmpty());
            // The query starts only after BillingSupported has reached Unity, and both ids are
            // inapp products in the billing catalogue.
            billing.queryInventory(new String[] {"coins_100", "coins_500"}, new QueryInventoryCallback() {
                public void onSuccess(String json) { }
                public void onError(int errorCode, String errorMessage) { }
            });
            UnityHost.runUntil(() -> !UnityHost.messages("QueryInventorySucceeded").isEmpty());
            UnityHost.runFor(100);
            // This runs while still inside the try, so the server is open during teardown, and
            // try-with-resources closes it afterwards.
            omotenashi.tearDown();
        }
    }
}
