/*
 * Fetches a GCM registration token for the configured sender ID and reports it to PushInternal
 * together with the country passed in. Callers build the start intent with createIntent.
 * onHandleIntent then runs on the IntentService worker thread, where the blocking token request is
 * allowed.
 */
package jp.zenvanex.omotenashi.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.zenvanex.omotenashi.OmoteLog;

/** The service for GCM Registration Token issuing. */
public class PushRemoteRegistrationIntentService extends IntentService {

    private static final String INTENT_EXTRA_KEY_COUNTRY = "country";

    /** Instantiates a new Cyremote registration intent service. */
    public PushRemoteRegistrationIntentService() {
        super(PushRemoteRegistrationIntentService.class.getName());
    }

    @NonNull
    public static Intent createIntent(@NonNull final Context context,@NonNull final String country) {
        Intent intent = new Intent(context, PushRemoteRegistrationIntentService.class);
        intent.putExtra(INTENT_EXTRA_KEY_COUNTRY, country);

        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        Log.d(PushRemoteRegistrationIntentService.class.getName(), "Start IntentService.");

        // Read from the extra that createIntent sets; null if the service was started with an
        // intent lacking it.
        String country = intent.getStringExtra(INTENT_EXTRA_KEY_COUNTRY);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = new ConfigModel(getApplicationContext()).getSenderId();
            // Blocks until the token arrives. An IOException skips onRegistered and only logs the
            // failure.
            String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            PushInternal.getInstance().onRegistered(getApplicationContext(), token, country);

            Log.i(
                    PushRemoteRegistrationIntentService.class.getName(),
                    String.format("Registration Token (%d bytes) received.", token.length())
            );
        } catch (IOException e) {
            Log.e(PushRemoteRegistrationIntentService.class.getName(), "Registration failed.");
            OmoteLog.printStackTrace(e);
        }
    }
}
