/*
 * Sends an ad measurement request to the MeasurementAd endpoint through the base class's doSend
 * and an OmotenashiApiTask. The request body carries device details, the numeric ad ID and the
 * advertising ID as URL-encoded parameters. On success the JSON response must hold a "redirect"
 * field. If that is an http or https URL, it is opened with an ACTION_VIEW intent and the listener
 * is told.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measurement Ad API Request.
 */
class MeasurementAdApiRequest extends AbstractApiRequest {
    private static final String KEY_AD_ID = "AD_ID";
    private static final String ENDPOINT = "MeasurementAd";

    private final int mAdId;
    @NonNull
    private final Context mContext;
    /**
     * Null for instances made by getInstanceForTest; onRequestSuccess checks it before calling.
     */
    @Nullable
    private final MeasurementAdApiListener mListener;

    private MeasurementAdApiRequest(@NonNull Context context,
                                    int adId,
                                    @Nullable MeasurementAdApiListener listener) {
        mContext = context;
        mAdId = adId;
        mListener = listener;
    }

    @NonNull
    public static MeasurementAdApiRequest getInstanceForTest(@NonNull Context context,
                                                             int adId) {
        return new MeasurementAdApiRequest(context, adId, null);
    }

    @MainThread
    public static void sendMeasurementAd(@NonNull Context context,
                                         int adId,
                                         @Nullable MeasurementAdApiListener listener) {
        // Each call builds a fresh request holding its own context, ad ID and listener.
        MeasurementAdApiRequest request = new MeasurementAdApiRequest(context, adId, listener);
        OmotenashiApiTask task = new OmotenashiApiTask(request, true, ReadTimeout.NORMAL);
        request.doSend(task, true);
    }

    @NonNull
    @Override
    public ApiRequestBody getBody() {
        UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        // Parameter names are sent exactly as written, even where they differ from the source
        // value, such as Build.BRAND under CARRIER.
        builder.addParam("DEVICE_MODEL", Build.DEVICE);
        builder.addParam("OS", "Android");
        builder.addParam("OS_VERSION", Build.VERSION.RELEASE);
        builder.addParam("CARRIER", Build.BRAND);
        builder.addParam("SCREEN_SIZE", FingerprintUtil.getScreenSizeDescription());
        builder.addParam("IP_ADDRESS", FingerprintUtil.getIpAddress());
        builder.addParam("DEVICE_INFO", FingerprintUtil.getDeviceInfoHash());
        // The int ad ID is sent as decimal text; for example, 42 becomes "42".
        builder.addParam(KEY_AD_ID, String.valueOf(mAdId));
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        // Availability is sent as "1" or "0", not as true or false.
        builder.addParam("AD_TRACKING_ENABLED",
                AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");

        return builder.build();
    }

    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }

    @Override
    public void onRequestSuccess(@NonNull String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            // getString throws JSONException if "redirect" is missing, so that case ends in the
            // catch below and the listener is not called.
            String redirectUri = json.getString("redirect");
            // isNetworkUrl accepts only http and https; any other value is logged, and the
            // listener is not notified.
            if (URLUtil.isNetworkUrl(redirectUri)) {
                OmoteLog.i("Redirect URI: %s", redirectUri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(redirectUri));
                // NEW_TASK is required because mContext may not be an Activity, and starting an
                // activity from a non-Activity context without this flag throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            } else {
                OmoteLog.w("Redirect URI is invalid: %s", redirectUri);
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }
}
