/*
 * Three senders that each build a form body and hand it to EventApiRequest.send with retry off, so
 * each is dropped while requests are disabled and otherwise waits for the install conversion
 * first. Booleans travel as "1" or "0". Only the launch request takes no listener, so its outcome
 * is not reported.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * The push requests: notification setting, launch from a notification, and the push token.
 */
final class PushNotificationApi {

    private static final String ENDPOINT_ENABLE_PUSH = "PushEnable";
    private static final String ENDPOINT_LAUNCH = "PushLaunch";
    private static final String ENDPOINT_TOKEN = "PushToken";

    private PushNotificationApi() {
    }

    @MainThread
    static void sendIsEnablePush(boolean isEnabled, boolean isSandbox, @Nullable EventApiListener listener) {
        EventApiRequest.send(ENDPOINT_ENABLE_PUSH, new UrlEncodedApiRequestBody.Builder()
                .addParam("IS_ENABLE_PUSH", isEnabled ? "1" : "0")
                .addParam("IS_SANDBOX", isSandbox ? "1" : "0")
                .build(), false, listener);
    }

    @MainThread
    static void sendLaunchFromNotification(@NonNull String scope, @NonNull String actionUrl,
            @Nullable JSONObject extension) {
        // A null extension is sent as an empty value; otherwise the JSON object's text form, e.g.
        // {"a":1}.
        EventApiRequest.send(ENDPOINT_LAUNCH, new UrlEncodedApiRequestBody.Builder()
                .addParam("SCOPE", scope)
                .addParam("ACTION_URL", actionUrl)
                .addParam("EXTENSION", extension == null ? "" : extension.toString())
                .build(), false, null);
    }

    @MainThread
    static void sendUidAndToken(@NonNull String uid, @NonNull String token, boolean isSandbox,
            @Nullable EventApiListener listener) {
        // The token request sends the uid and token as given, next to the sandbox flag, e.g.
        // isSandbox false gives IS_SANDBOX=0.
        EventApiRequest.send(ENDPOINT_TOKEN, new UrlEncodedApiRequestBody.Builder()
                .addParam("UID", uid)
                .addParam("TOKEN", token)
                .addParam("IS_SANDBOX", isSandbox ? "1" : "0")
                .build(), false, listener);
    }
}
