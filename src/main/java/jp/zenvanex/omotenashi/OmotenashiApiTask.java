/*
 * Subclass of the base API task that, on a socket timeout, saves the request into the shared
 * RetryQueue singleton when retries are enabled, and replays queued requests on a background
 * thread when the base class starts a retry pass. prepareForRetry logs and drops any request whose
 * header retry count has reached 5 instead of queueing it. A replay that times out is queued again
 * and ends the pass. Any other I/O error also ends it, so one pass tries at most five queued
 * entries.
 */
package jp.zenvanex.omotenashi;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiTask;
import jp.zenvanex.omotenashi.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/**
 * タイムアウトしたリクエストをリトライQueueに積み、次の通信成功後に別スレッドで再送する。<br />
 */
class OmotenashiApiTask extends ApiTask {

    /**
     * Fixed per task at construction; when false, timed-out requests are only logged and never
     * queued.
     */
    private final boolean mDoRetry;

    public OmotenashiApiTask(@NonNull ApiTaskResponseListener responseListener, boolean doRetry,
            @NonNull ReadTimeout readTimeout) {
        super(responseListener, readTimeout);
        mDoRetry = doRetry;
    }

    @Override
    protected void handleTimeoutException(@NonNull AbstractApiRequest request) {
        OmoteLog.w("API問い合わせがタイムアウトしました。");
        if (mDoRetry) {
            prepareForRetry(request);
        } else {
            OmoteLog.w("リトライフラグがOFFなのでリトライしません。");
        }
    }

    @Override
    protected void sendRetryRequest() {
        // A new single-thread executor per call keeps replays off the caller's thread; the
        // shutdown below lets the one submitted task finish and then releases its thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            final RetryQueue queue = RetryQueue.getInstance();
            // Caps a pass at five dequeues; entries that fail to dequeue or restore still use up
            // one of the five.
            for (int i = 0; i < 5; i++) {
                // Queueチェック
                if (queue.count() == 0) {
                    return;
                }

                // リトライ対象を取得
                final RetryData data = queue.dequeue();
                if (data == null) {
                    OmoteLog.w("Failed to dequeue data for retry.");
                    continue;
                }
                final AbstractApiRequest request = data.restoreHttpRequest();
                if (request == null) {
                    OmoteLog.w("Failed to restore request #%d for retry.", data.getId());
                    continue;
                }

                // APIリプレイ
                OmoteLog.d("Request(Retry: #%d)#%s %s", data.getId(),
                        getTaskId(), request.toString());

                try {
                    // The returned response is discarded; the replay only needs to reach the
                    // server.
                    sendRequest(request);
                } catch (SocketTimeoutException e) {
                    OmoteLog.w("Timeout. (Retry:#%d, Task:#%s) %s", data.getId(),
                            getTaskId(), e.getMessage());
                    // Puts the request back before stopping, subject to the retry limit checked in
                    // prepareForRetry.
                    prepareForRetry(request);
                    return; // 通信不可なら次のリトライをしない
                } catch (IOException e) {
                    OmoteLog.printStackTrace(e);
                    return; // 通信不可なら次のリトライをしない
                }
            }
        });
        service.shutdown();
    }

    /**
     * リトライRequestをリトライQueueに送る。リトライ限界に達している場合は破棄する.
     *
     * @param request The request to be enqueued.
     */
    private void prepareForRetry(@NonNull AbstractApiRequest request) {
        // Example: a retry count of 4 is queued again, while 5 or more is dropped.
        if (request.getHeader().getRetryCount() < 5) {
            RetryQueue.getInstance().enqueue(RetryData.encodeRequest(request));
        } else {
            // リトライ回数限界が超えたため、破棄
            OmoteLog.w("リトライ上限に達したのでこのリクエストは破棄します。");
            OmoteLog.w(request.toString());
        }
    }

}
