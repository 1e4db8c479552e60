/*
 * Builds a URL-encoded body and, unless the stored preference switches requests off, sends it
 * through an OmotenashiApiWaitTask that first waits for the install conversion. When asked, the
 * request supplies its body, a fresh header and the URL of its endpoint, and its three outcome
 * callbacks fold into one boolean for the optional listener. sendEvent fills the fixed Event
 * fields, while send is the shared path that other senders use with their own endpoint, body and
 * retry choice.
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

/**
 * A form request to one endpoint whose outcome goes to an EventApiListener: true on a success
 * status, false on an error status or a failure. The "Event" request, and the LTV and push
 * requests, are sent through it once the conversion has completed (or the wait timed out).
 */
class EventApiRequest extends AbstractApiRequest {

    private static final String ENDPOINT = "Event";

    @NonNull
    private final String mEndpoint;
    @NonNull
    private final UrlEncodedApiRequestBody mBody;
    @Nullable
    private final EventApiListener mListener;

    private EventApiRequest(@NonNull String endpoint, @NonNull UrlEncodedApiRequestBody body,
            @Nullable EventApiListener listener) {
        mEndpoint = endpoint;
        mBody = body;
        mListener = listener;
    }

    @MainThread
    static void sendEvent(int category, @Nullable String action, @Nullable String label, @Nullable String name,
            @Nullable String type, @Nullable String situation, double value, int level, @Nullable String content,
            @Nullable EventApiListener listener) {
        // Null strings become empty values in the builder, so all nine keys are always sent; value
        // and level go as String.valueOf text, e.g. value 2 and level 3 become "2.0" and "3".
        final UrlEncodedApiRequestBody body = new UrlEncodedApiRequestBody.Builder()
                .addParam("CATEGORY", String.valueOf(category))
                .addParam("ACTION", action)
                .addParam("LABEL", label)
                .addParam("NAME", name)
                .addParam("TYPE", type)
                .addParam("SITUATION", situation)
                .addParam("VALUE", String.valueOf(value))
                .addParam("LEVEL", String.valueOf(level))
                .addParam("CONTENT", content)
                .build();
        // Event requests pass doRetry true to the task; the push requests pass false.
        send(ENDPOINT, body, true, listener);
    }

    /**
     * Sends nothing, and calls no listener, while requests are switched off.
     */
    @MainThread
    static void send(@NonNull String endpoint, @NonNull UrlEncodedApiRequestBody body, boolean doRetry,
            @Nullable EventApiListener listener) {
        // Checked on every call before anything is built; getInstance throws here if setUp has not
        // run.
        if (!Component.getInstance().getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、%s を送信しません。", endpoint);
            return;
        }
        final EventApiRequest request = new EventApiRequest(endpoint, body, listener);
        // Only CONVERSION is waited on, so the wait before sending is bounded by its 5000 ms.
        request.doSend(new OmotenashiApiWaitTask(request,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION), doRetry, ReadTimeout.NORMAL), false);
    }

    @Override
    @NonNull
    public ApiRequestBody getBody() {
        return mBody;
    }

    @Override
    @NonNull
    public ApiRequestHeader getHeader() {
        // A new header is built on each call, so the install id and UUID are read at that moment,
        // with retry count 0.
        return new OmotenashiApiRequestHeader();
    }

    @Override
    @NonNull
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(mEndpoint);
    }

    @Override
    public void onRequestSuccess(@NonNull String responseBody) {
        OmoteLog.i(responseBody);
        notifyResult(true);
    }

    @Override
    public void onRequestError(@NonNull String errorBody) {
        OmoteLog.w(errorBody);
        notifyResult(false);
    }

    @Override
    public void onRequestFatal(@NonNull Exception e) {
        // The base class handles the exception first, then the listener hears false, the same as
        // for an error status.
        super.onRequestFatal(e);
        notifyResult(false);
    }

    private void notifyResult(boolean isSuccess) {
        // The listener is optional; LTV and launch-from-notification requests pass null.
        if (mListener != null) {
            mListener.onRequestResult(isSuccess);
        }
    }
}
