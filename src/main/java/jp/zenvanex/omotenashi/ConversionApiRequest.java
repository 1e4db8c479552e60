/*
 * Reports an app install to the server once per install and records the install ID it returns.
 * sendConversion checks the global request switch and stores the app viewer ID. It sends only when
 * InstallIdPreferences shows no completed conversion, and the request waits on the REFERRER
 * target. The body is assembled when the HTTP layer calls getBody, and onRequestSuccess saves the
 * returned ID, which turns later calls into no-ops.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

import org.json.JSONException;
import org.json.JSONObject;

class ConversionApiRequest extends AbstractApiRequest {

    private static final String ENDPOINT = "Install";
    @NonNull
    private final String mAndroidId;

    /**
     * テスト用のインスタンス生成メソッドです。
     */
    @NonNull
    public static ConversionApiRequest getInstanceForTest() {
        return new ConversionApiRequest();
    }

    @MainThread
    public static void sendConversion(@NonNull final String appViewerId) {

        if (!Component.getInstance().getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        // Stored before the completion check, so the latest viewer ID is saved even when no
        // request is sent; getBody reads it back from this preference.
        Component.getInstance().getPreference().setAppViewerId(appViewerId);

        final Context context = Component.getInstance().getContext();
        if (InstallIdPreferences.isConversionCompleted(context)) {
            // インストール計測が済んでいる場合
            OmoteLog.i("Conversion is already done (ID=%s)", InstallIdPreferences.getInstallId(context));
        } else {
            // 未計測の場合
            final ConversionApiRequest request = new ConversionApiRequest();
            request.doSend(new OmotenashiApiWaitTask(request,
                    EnumSet.of(OmotenashiApiWaitTask.WaitTarget.REFERRER),
                    false, ReadTimeout.NORMAL),
                    false);
        }

    }

    private ConversionApiRequest() {
        // ANDROID_ID is read once, when the request is created; the other body values are read
        // later, in getBody.
        mAndroidId = Settings.Secure.getString(Component.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    // Overrides
    @Override
    @NonNull
    public ApiRequestBody getBody() {
        // Built anew on each call, so values such as the referrer and advertising ID are those
        // current when the body is requested, not at construction.
        final UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();

        builder.addParam("DEVICE_MODEL", Build.DEVICE);
        builder.addParam("OS", "Android");
        builder.addParam("OS_VERSION", Build.VERSION.RELEASE);
        builder.addParam("CARRIER", Build.BRAND);
        builder.addParam("SCREEN_SIZE", FingerprintUtil.getScreenSizeDescription());
        builder.addParam("IP_ADDRESS", FingerprintUtil.getIpAddress());
        builder.addParam("DEVICE_INFO", FingerprintUtil.getDeviceInfoHash());
        builder.addParam("ANDROID_ID", mAndroidId);
        builder.addParam("APP_VIEWER_ID", Component.getInstance().getPreference().getAppViewerId());
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");

        final String referrer = ReferrerPreference.safeGet();
        // INSTALL_REFERRER is left out entirely, rather than sent empty, when no referrer has been
        // stored.
        if (!referrer.isEmpty()) {
            builder.addParam("INSTALL_REFERRER", referrer);
        }

        return builder.build();
    }

    @Override
    @NonNull
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    @NonNull
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }

    @Override
    public void onRequestSuccess(@NonNull final String response) {
        OmoteLog.i(response);

        try {
            final JSONObject json = new JSONObject(response);
            // getString throws when INSTALL_ID is missing. A response without it is only logged,
            // the install stays unrecorded, and the next sendConversion sends again.
            final String installId = json.getString("INSTALL_ID");

            // jsonからINSTALL_IDを取得して保存
            final Context context = Component.getInstance().getContext();
            InstallIdPreferences.setConversionCompleted(context, installId);
        } catch (final JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }
}
