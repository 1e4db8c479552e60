/*
 * Static entry point for the library. setUp must run once first, and it creates the shared
 * Component holding the context, preferences, pending LTV parameters and debug listener. Before
 * setUp, most methods throw IllegalStateException. The version, edition and debug-mode calls work
 * without it, and setDebugApiListener just returns. Most methods are a guard check followed by a
 * forward to a request, preference or display class. Debug mode lives in the default config, apart
 * from the component; turning it on also enables logging and shows a toast once a component
 * exists.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

public final class Omotenashi {
    private static final String DEBUG_MODE_TOAST_MESSAGE = "OmotenashiSDK は Debug Mode です。";

    private Omotenashi() {
        // Do nothing.
    }

    /**
     * Values build up in the component's map until the next sendLtv, which sends and then clears
     * them; repeating a key keeps only the last value.
     */
    public static void addParameter(@NonNull String key, @NonNull String value) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Component.getInstance().getTemporaryLtvParams().put(key, value);
    }

    public static void deleteAppViewerId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Component.getInstance().getPreference().deleteAppViewerId();
    }

    /**
     * Clears locally, then tries the cross-app pass, whose SecurityException is only logged.
     */
    public static void deleteInstallId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        InstallIdPreferences.clear(Component.getInstance().getContext());
    }

    public static void deleteInstallIdLocal() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        InstallIdPreferences.clearLocal(Component.getInstance().getContext());
    }

    public static int getAdHeight(int baseHeightInPixel) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return DisplayUtil.getAdHeight(baseHeightInPixel);
    }

    @NonNull
    public static String getAppViewerId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return Component.getInstance().getPreference().getAppViewerId();
    }

    public static float getDensity() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return DisplayUtil.getDensity();
    }

    /**
     * May scan other apps signed with the same certificate and cache the result locally; null when
     * neither source has a non-empty value.
     */
    @Nullable
    public static String getInstallId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Context context = Component.getInstance().getContext();
        return InstallIdPreferences.getInstallId(context);
    }

    /**
     * Reads only this app's file, so it returns "" rather than null after either delete method,
     * since clearing stores an empty string.
     */
    @Nullable
    public static String getInstallIdLocal() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Context context = Component.getInstance().getContext();
        return InstallIdPreferences.readLocal(context);
    }

    @NonNull
    public static String getSdkEdition() {
        return "P";
    }

    @NonNull
    public static String getSdkVersion() {
        return "4.4.0";
    }

    @NonNull
    public static String getServerUrl() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return OmoteServerUrl.getUriString();
    }

    /**
     * Needs no setUp, because it reads the default config directly.
     */
    public static boolean isDebugMode() {
        return ConfigManager.getDefaultConfig().isDebugMode();
    }

    public static boolean isRequestEnabled() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return Component.getInstance().getPreference().isRequestEnabled();
    }

    @MainThread
    public static void measurementAd(@NonNull Context context,
                                     int adId,
                                     @Nullable MeasurementAdApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // The caller's context, not the component's, is the one used later to start the redirect
        // activity.
        MeasurementAdApiRequest.sendMeasurementAd(context, adId, listener);
    }

    /**
     * Sends a conversion event.
     */
    @MainThread
    public static void sendConversion(@NonNull String ad) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        ConversionApiRequest.sendConversion(ad);
    }

    @MainThread
    public static void sendEvent(int category,
                                 @Nullable String action,
                                 @Nullable String label,
                                 @Nullable String name,
                                 @Nullable String type,
                                 @Nullable String situation,
                                 double value,
                                 int level,
                                 @Nullable String content,
                                 @Nullable EventApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        EventApiRequest.sendEvent(category, action, label, name, type, situation, value, level, content, listener);
    }

    @MainThread
    public static void sendIsEnablePush(boolean isGrantedOmoteNotification,
                                        boolean isGrantedSystemNotification,
                                        @Nullable EventApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        PushNotificationApi.sendIsEnablePush(isGrantedOmoteNotification, isGrantedSystemNotification, listener);
    }

    @MainThread
    public static void sendLaunchFromNotification(@NonNull String scope,
                                                  @NonNull String actionUrl,
                                                  @Nullable JSONObject extension) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        PushNotificationApi.sendLaunchFromNotification(scope, actionUrl, extension);
    }

    /**
     * Sends an LTV event.
     *
     * @param price int. Price
     */
    @MainThread
    public static void sendLtv(int price) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Map<String, String> tempLtvParams = Component.getInstance().getTemporaryLtvParams();
        LtvApiRequest.sendLtv(price, tempLtvParams);
        // Cleared after sendLtv returns, so parameters added through addParameter apply to one LTV
        // call only.
        tempLtvParams.clear();
    }

    /**
     * Sends a session event.
     */
    @MainThread
    public static void sendSession() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        SessionApiRequest.sendSession();
    }

    @MainThread
    public static void sendUidAndToken(@NonNull String uid,
                                       @NonNull String token,
                                       boolean isSandbox,
                                       @Nullable EventApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        PushNotificationApi.sendUidAndToken(uid, token, isSandbox, listener);
    }

    /**
     * Unlike most methods, a call before setUp returns quietly, so a listener set that early is
     * dropped.
     */
    public static void setDebugApiListener(@NonNull DebugApiListener listener) {
        if (!Component.isInitialized()) {
            return;
        }
        Component.getInstance().setDebugListener(listener);
    }

    /**
     * Affects logging only; debug mode and the preference keys it selects stay unchanged.
     */
    public static void setDebugLogEnabled(boolean enabled) {
        OmoteLog.setDebugLogEnabled(enabled);
    }

    /**
     * Works before setUp. Changing the mode switches which install ID and flag keys
     * InstallIdPreferences uses, so values stored under the other mode stop being read.
     */
    public static void setDebugMode(boolean enabled) {
        ConfigManager.getDefaultConfig().setDebugMode(enabled);
        OmoteLog.setDebugLogEnabled(enabled);
        showDebugModeToast();
    }

    public static void setRequestEnabled(boolean enabled) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Component.getInstance().getPreference().setRequestEnabled(enabled);
    }

    public static synchronized void setUp(@NonNull Context context) {
        OmoteLog.i("Omotenashi SDK version: %s", getSdkVersion());
        // The advertising ID fetch starts before the initialized check, so a repeated setUp still
        // starts a fetch and then throws.
        AdvertisingId.getInstance().fetchAdvertisingIdAsync(context);
        if (Component.isInitialized()) {
            throw new IllegalStateException("Omotenashi SDK は既に初期化済みです。");
        }

        Component.setUp(context);
        FingerprintUtil.initialize();
        // Called here too, so debug mode switched on before setUp, when no component existed yet,
        // still gets its toast.
        showDebugModeToast();
    }

    @MainThread
    public static void showAd(@NonNull String adId,
                              @NonNull String url,
                              int type,
                              @NonNull AdApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        AdLinkApiRequest.showAd(adId, url, type, listener);
    }

    private static void showDebugModeToast() {
        // Posting to the context's main looper lets any calling thread trigger the toast, since
        // Toast needs a thread with a looper.
        if (Component.isInitialized() && isDebugMode()) {
            final Context context = Component.getInstance().getContext();
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, DEBUG_MODE_TOAST_MESSAGE, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Synchronized on the class like setUp, so the two cannot interleave; it throws if no
     * component has been set up.
     */
    public static synchronized void tearDown() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Component.tearDown();
    }
}
