/*
 * Passes calls from Unity on to the SDK's static Omotenashi and OmotenashiPrivate methods as
 * instance methods. The senders (session, event, conversion, LTV and parameter) are posted to the
 * main looper, so they run later on the UI thread and the caller returns at once. The getters,
 * deletes and flag setters run on the caller's thread.
 */
package jp.zenvanex.omotenashi.unity;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;

import com.unity3d.player.UnityPlayer;

import jp.zenvanex.omotenashi.Omotenashi;
import jp.zenvanex.omotenashi.OmotenashiPrivate;

/**
 * おもてなしSDK クラス.
 */
public class OmotenashiBase {

    /**
     * synchronized keeps two initialize calls on the same instance from overlapping. It hands over
     * the application context, which outlives UnityPlayer.currentActivity.
     */
    public synchronized void initialize() {
        Omotenashi.setUp(UnityPlayer.currentActivity.getApplicationContext());
    }

    public void tearDown() {
        Omotenashi.tearDown();
    }

    public void setDebugMode(boolean isDebugMode) {
        Omotenashi.setDebugMode(isDebugMode);
    }

    public void sendSession() {
        // Each call posts to the main looper's queue, so sends made from one thread run in the
        // order they were made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendSession();
            }
        });
    }

    public void sendEvent(
            final int category,
            final String action,
            final String label,
            final String productId,
            final String productCategory,
            final String orderId,
            final double price,
            final int quantity,
            final String currency
    ) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // price and quantity are passed through unchanged. The final argument is always
                // null from this entry point.
                Omotenashi.sendEvent(category, action, label, productId, productCategory, orderId, price, quantity, currency, null);
            }
        });
    }

    public void sendConversion(final String goalId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendConversion(goalId);
            }
        });
    }

    public void sendLtv(final int revenue) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Omotenashi.sendLtv(revenue);
            }
        });
    }

    public String getInstallId() {
        // Runs on the caller's thread, unlike the queued senders, so it does not wait for sends
        // that are still queued.
        return Omotenashi.getInstallId();
    }

    public void deleteInstallId() {
        Omotenashi.deleteInstallId();
    }

    public String getInstallIdLocal() {
        return Omotenashi.getInstallIdLocal();
    }

    public void deleteAppViewerId() {
        Omotenashi.deleteAppViewerId();
    }

    public String getSdkVersion() {
        return Omotenashi.getSdkVersion();
    }

    public String getSdkEdition() {
        return Omotenashi.getSdkEdition();
    }

    public void setDebugLogEnabled(boolean enabled) {
        Omotenashi.setDebugLogEnabled(enabled);
    }

    public void addParameter(final String name, final String value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Queued like the senders, so it runs before any send queued after it from the
                // same thread.
                Omotenashi.addParameter(name, value);
            }
        });
    }

    public void setRequestEnabled(boolean enabled) {
        Omotenashi.setRequestEnabled(enabled);
    }

    public boolean isRequestEnabled() {
        return Omotenashi.isRequestEnabled();
    }

    public void setDebugRequestTimeoutMsec(@IntRange(from = 0) int msec) {
        OmotenashiPrivate.setDebugRequestTimeoutMsec(msec);
    }

    public @IntRange(from = 0) int getDebugRequestTimeoutMsec() {
        return OmotenashiPrivate.getDebugRequestTimeoutMsec();
    }
}
