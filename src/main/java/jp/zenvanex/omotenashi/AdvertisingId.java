/*
 * Process-wide holder for the Google Play advertising ID and its limit-ad-tracking flag.
 * fetchAdvertisingIdAsync must be called before the values mean anything. It queries Play services
 * on a background thread and stores the result on the main thread. Until then, getAdvertisingId
 * returns an empty string and isAdTrackingAvailable returns false.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingId {

    @NonNull
    private String mAdvertisingId = "";
    @Nullable
    private Boolean mIsLimitAdTracking;

    private AdvertisingId() {
    }

    @NonNull
    public static AdvertisingId getInstance() {
        // Holder idiom: the instance is created when Holder is first loaded, which happens on the
        // first getInstance call.
        return Holder.INSTANCE;
    }

    public void fetchAdvertisingIdAsync(@NonNull final Context context) {

        new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {

            @Override
            @Nullable
            protected AdvertisingIdClient.Info doInBackground(final Void... params) {
                AdvertisingIdClient.Info info = null;

                try {
                    // This is a blocking call, which is why it runs in doInBackground; any caught
                    // failure leaves info null.
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (final GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    OmoteLog.w("Google Play Service is not available: %s", e.getMessage());
                } catch (final IOException e) {
                    OmoteLog.w("Cannot get Advertising ID: %s", e.getMessage());
                }

                return info;
            }

            @Override
            protected void onPostExecute(@Nullable final AdvertisingIdClient.Info info) {
                // On failure the previous values are kept, so a repeated fetch never clears an
                // earlier result.
                if (info != null) {
                    OmoteLog.v("==========AdvertisingId: %s", info.getId());
                    mAdvertisingId = info.getId();
                    mIsLimitAdTracking = info.isLimitAdTrackingEnabled();
                } else {
                    OmoteLog.v("==========AdvertisingId: is null");
                }
            }

        }.execute();
    }

    @NonNull
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isAdTrackingAvailable() {
        // True only when a value was fetched and the user has not limited ad tracking; an unknown
        // state counts as unavailable.
        return mIsLimitAdTracking != null && !mIsLimitAdTracking;
    }

    private static class Holder {

        private static final AdvertisingId INSTANCE = new AdvertisingId();

    }

}
