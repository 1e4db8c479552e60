/*
 * Sends a session request to the Session endpoint, but only while API requests are enabled in the
 * stored preferences. The request is handed to a wait task that targets conversion, and it runs
 * asynchronously. Each getter builds a new URL, body or header on every call, and the body reads
 * the sandbox flag from the shared preference at that moment.
 */
package jp.zenvanex.omotenashi;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

class SessionApiRequest extends AbstractApiRequest {

    // Local constants
    static final String ENDPOINT = "Session";

    /**
     * Private, so instances come only from sendSession or getInstanceForTest.
     */
    private SessionApiRequest() {
    }

    @MainThread
    public static void sendSession() {
        // Sending stops below when requests are disabled, before any request or executor is
        // created.
        Component component = Component.getInstance();

        // APIの有効/無効をチェック
        if (!component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、起動計測を行いません。");
            return;
        }

        SessionApiRequest request = new SessionApiRequest();
        OmotenashiApiWaitTask executor = new OmotenashiApiWaitTask(
                request, EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                true, ReadTimeout.NORMAL);
        // Asynchronous; returns before the response arrives.
        request.doSend(executor, false);
    }

    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }

    @NonNull
    @Override
    public ApiRequestBody getBody() {
        // A fresh builder on each call means a sandbox change made after the request is created
        // still shows in the next body built.
        UrlEncodedApiRequestBody.Builder bodyBuilder = new UrlEncodedApiRequestBody.Builder();

        // サンドボックスモードの場合、その旨をAPIサーバーに伝える
        if (Component.getInstance().getPreference().isSandbox()) {
            // Sent only in sandbox mode; otherwise the parameter is absent rather than "0".
            bodyBuilder.addParam("IS_SANDBOX", "1");
        }

        return bodyBuilder.build();
    }

    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @NonNull
    public static SessionApiRequest getInstanceForTest() {
        // Builds a request without checking the enabled flag or sending it.
        return new SessionApiRequest();
    }

}
