/*
 * Stand-in for the push service's listener base class (not served here): a plain Service whose
 * onMessageReceived the host calls with a push's sender and data.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmListenerService extends Service {

    /** Called with each push; a subclass handles it after this. */
    public void onMessageReceived(String from, Bundle data) {
        Log.d("GcmListenerService", "Push received from " + from);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
