package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;

/**
 * What is kept of a timed-out request to send it again: URL, request UUID, retry count and body.
 */
final class RetryData {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int mId;
    @NonNull
    private final String mUrl;
    @NonNull
    private final String mUuid;
    private final int mRetryCount;
    @NonNull
    private final String mBodyJson;

    private RetryData(@NonNull String url, @NonNull String uuid, int retryCount, @NonNull String bodyJson) {
        mId = sNextId.getAndIncrement();
        mUrl = url;
        mUuid = uuid;
        mRetryCount = retryCount;
        mBodyJson = bodyJson;
    }

    @NonNull
    static RetryData encodeRequest(@NonNull AbstractApiRequest request) {
        final ApiRequestHeader header = request.getHeader();
        final String uuid = header.getParams().get(OmotenashiApiRequestHeader.KEY_UUID);
        return new RetryData(request.getUrl().getUri().toString(), uuid == null ? "" : uuid,
                header.getRetryCount(), request.getBody().getJSONObject().toString());
    }

    /**
     * The restored request counts one more retry than the one that was kept.
     */
    @Nullable
    AbstractApiRequest restoreHttpRequest() {
        return new RetryApiRequest(mUrl, mUuid, mRetryCount + 1, mBodyJson);
    }

    int getId() {
        return mId;
    }
}
