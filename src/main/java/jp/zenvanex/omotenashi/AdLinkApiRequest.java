/*
 * Builds and sends the ad request for one ad slot and hands the parsed ads to a listener. showAd
 * is the entry point. It checks the stored preference that gates all API traffic, then constructs
 * a request whose query and URL-encoded body are fixed at construction. The request is sent
 * through a wait task keyed on the CONVERSION target. The HTTP layer then calls getUrl, getHeader
 * and getBody, and on success onRequestSuccess parses the response into AdInfo objects tagged with
 * the requested ad type.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

class AdLinkApiRequest extends AbstractApiRequest {

    /**
     * Values for the adType and position arguments; they are sent unchanged as AD_TYPE and
     * POSITION.
     */
    public static final String AD_PARAM_TYPE_BANNER = "BANNER";
    public static final String AD_PARAM_TYPE_POPUP = "POPUP";
    public static final String AD_PARAM_TYPE_ICON = "ICON";
    public static final String AD_PARAM_POSITION_TOP_LEFT = "TOP_LEFT";
    public static final String AD_PARAM_POSITION_TOP_RIGHT = "TOP_RIGHT";
    public static final String AD_PARAM_POSITION_TOP_CENTER = "TOP_CENTER";
    public static final String AD_PARAM_POSITION_BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String AD_PARAM_POSITION_BOTTOM_RIGHT = "BOTTOM_RIGHT";
    public static final String AD_PARAM_POSITION_BOTTOM_CENTER = "BOTTOM_CENTER";
    private static final String ENDPOINT = "Ad";
    @NonNull
    private final ApiRequestUrl mRequestUri;
    @NonNull
    private final UrlEncodedApiRequestBody mRequestBody;
    @NonNull
    private final String mAdType;
    @NonNull
    private final AdApiListener mListener;

    /**
     * テスト用のインスタンス生成メソッドです。
     */
    @NonNull
    public static AdLinkApiRequest getInstanceForTest(@NonNull final String adType,
            @NonNull final String position, final int showId, @NonNull final AdApiListener listener) {
        return new AdLinkApiRequest(adType, position, showId, listener);
    }

    @MainThread
    public static void showAd(@NonNull final String adType, @NonNull final String position,
            final int showId, @NonNull final AdApiListener listener) {

        // When the preference disables requests, nothing is sent and the listener is never called.
        if (!Component.getInstance().getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、広告リクエストを行いません。");
            return;
        }

        final AdLinkApiRequest request = new AdLinkApiRequest(adType, position, showId, listener);
        // The request object is passed both to the wait task and as the sender, with the
        // CONVERSION wait target and the normal read timeout.
        request.doSend(new OmotenashiApiWaitTask(request,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                false, ReadTimeout.NORMAL),
                false);
    }

    private AdLinkApiRequest(@NonNull final String adType, @NonNull final String position,
            final int showId, @NonNull final AdApiListener listener) {
        mRequestUri = new OmotenashiApiRequestUrl(ENDPOINT);
        // SHOW_ID is sent both as a URL query parameter and in the body.
        mRequestUri.addQueryParam("SHOW_ID", String.valueOf(showId));

        final UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        builder.addParam("AD_TYPE", adType);
        builder.addParam("POSITION", position);
        builder.addParam("SHOW_ID", String.valueOf(showId));
        builder.addParam("SIZE_TYPE", "1");
        builder.addParam("DISP_TYPE", "RETINA");
        builder.addParam("OS", "Android");
        // The advertising ID and tracking flag are read once, here. If AdvertisingId has not
        // finished fetching yet, the request carries an empty ID and "0".
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");
        mRequestBody = builder.build();

        // Kept so that each parsed AdInfo records which ad type it was requested for.
        mAdType = adType;
        mListener = listener;
    }

    // Overrides
    @Override
    @NonNull
    public ApiRequestBody getBody() {
        return mRequestBody;
    }

    @Override
    @NonNull
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    @NonNull
    public ApiRequestUrl getUrl() {
        return mRequestUri;
    }

    @Override
    public void onRequestSuccess(@Nullable final String response) {
        OmoteLog.i(response);

        // A null response, or one that fails to parse, is dropped, so the listener gets no
        // callback in those cases.
        if (response != null) {
            final AdInfo[] info = AdInfo.buildFromJsonString(response, mAdType);

            if (info != null) {
                // The listener runs on a newly started thread, not on the thread that delivered
                // the response. Listener code must therefore hand off to the main thread itself
                // before touching UI.
                final Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onRequestSuccess(info);
                    }
                });
                thread.start();
            }
        }
    }
}
