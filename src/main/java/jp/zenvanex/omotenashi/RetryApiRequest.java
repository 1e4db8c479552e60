/*
 * Rebuilds a stored request from its saved URL string, UUID, retry count and body string so it can
 * be sent again. The three parts are built once in the constructor, and each getter returns the
 * same instance on every call.
 */
package jp.zenvanex.omotenashi;

import android.net.Uri;

import androidx.annotation.NonNull;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;

public class RetryApiRequest extends AbstractApiRequest {

    @NonNull
    private final OmotenashiApiRequestHeader mHeader;
    @NonNull
    private final ApiRequestUrl mUrl;
    @NonNull
    private final ApiRequestBody mBody;

    /**
     * Restore a request for retry.
     *
     * @param jsonDataString The body data
     */
    public RetryApiRequest(@NonNull String urlString, @NonNull String uuid, int retryCount,
            @NonNull String jsonDataString) {
        // URLの作成
        mUrl = new ApiRequestUrl(Uri.parse(urlString));

        // HEADERの作成
        mHeader = new OmotenashiApiRequestHeader(uuid, retryCount);

        // BODYの作成
        mBody = new UrlEncodedApiRequestBody(jsonDataString);
    }

    /**
     * Returned through the base header type; the retry limit check in OmotenashiApiTask reads this
     * header's retry count.
     */
    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return mHeader;
    }

    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        return mUrl;
    }

    @NonNull
    @Override
    public ApiRequestBody getBody() {
        return mBody;
    }
}
