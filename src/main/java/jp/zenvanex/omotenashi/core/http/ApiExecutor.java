/*
 * Base class that sends one HTTP POST per task. execute hands a callable to a thread,
 * doInBackground sends the request and handles its outcome, and onPostExecute routes the resulting
 * ApiResponse to the listener by status. Subclasses supply the timeout handling and the retry
 * pass, which runs after every send that does not throw. Synchronous calls block the caller on a
 * private single-thread executor, and asynchronous ones run on a shared static pool. The connect
 * timeout is one static value shared by all tasks, while each task carries its own read timeout.
 */
package jp.zenvanex.omotenashi.core.http;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.zenvanex.omotenashi.core.CallbackBlock;
import jp.zenvanex.omotenashi.core.Component;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.RequestResponse;

import org.json.JSONObject;

public abstract class ApiExecutor {

    /**
     * Names threads "ApiExecutor #1", "#2" and so on; the atomic counter keeps the numbers unique
     * if threads are created concurrently.
     */
    private final static ThreadFactory sThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(@Nullable Runnable r) {
            return new Thread(r, "ApiExecutor #" + mCount.getAndIncrement());
        }

    };

    /**
     * Shared by every executor instance; the asynchronous branch of execute submits here.
     */
    public static final Executor OMOTENASHI_THREAD_POOL_EXECUTOR;

    private static final String HTTP_METHOD_POST = "POST";

    static {
        // Core size 1, maximum 4, idle 3 seconds. With an unbounded LinkedBlockingQueue the pool
        // only adds threads beyond the core one when the queue rejects a task, and this queue
        // never rejects, so queued tasks run one at a time.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 4, 3, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), sThreadFactory);
        // Lets even the core thread exit after 3 idle seconds, so the pool holds no thread between
        // bursts of requests.
        executor.allowCoreThreadTimeOut(true);

        OMOTENASHI_THREAD_POOL_EXECUTOR = executor;
    }

    /**
     * Called on the sending thread when a send hits a socket timeout, before the exception-based
     * response is built.
     */
    @SuppressWarnings("WeakerAccess")
    protected abstract void handleTimeoutException(@NonNull AbstractApiRequest request);

    /**
     * Called after each send that returns a response, whatever its HTTP status.
     */
    protected abstract void sendRetryRequest();

    /**
     * TaskId。リクエスト毎に発行、ログ表示などに使う。
     */
    @NonNull
    private final String mTaskId = UUID.randomUUID().toString();

    @NonNull
    private final ApiTaskResponseListener mResponseListener;

    @NonNull
    private final ReadTimeout mReadTimeout;

    /**
     * Only params[0] is sent, and any further varargs entries are ignored. Timeouts and other I/O
     * errors are turned into a response instead of being thrown, so the future normally completes
     * with a value.
     */
    protected ApiResponse doInBackground(@NonNull AbstractApiRequest... params) {
        OmoteLog.d("Request#%s %s", mTaskId, params[0].toString());

        try {
            // API リクエスト
            ApiResponse response = sendRequest(params[0]);

            // Runs only once sendRequest has returned, including for HTTP error statuses, so a
            // timeout or I/O failure skips the retry pass.
            sendRetryRequest();
            return response;
        } catch (SocketTimeoutException e) {
            // タイムアウト時の処理
            handleTimeoutException(params[0]);

            // Failures still reach the debug callback, with the exception-based response, because
            // sendRequest only reports responses it built itself.
            ApiResponse response = ApiResponse.createOnException(e);
            debugCallback(params[0], response.toString(), response.getResponseCode());
            return response;
        } catch (IOException e) {
            ApiResponse response = ApiResponse.createOnException(e);
            debugCallback(params[0], response.toString(), response.getResponseCode());
            return response;
        }
    }

    /**
     * With sync true, the caller blocks until the response has been delivered to the listener.
     * With sync false, execute returns at once and delivery happens on a pool thread. An unchecked
     * exception thrown by doInBackground reaches onRequestFatal wrapped in an ExecutionException.
     */
    public void execute(boolean sync, @NonNull AbstractApiRequest... params) {
        ApiCallable callable = new ApiCallable(params);

        ExecutorService ex = Executors.newSingleThreadExecutor();
        if (sync) {
            Future<ApiResponse> future = ex.submit(callable);
            // Shutting down right after submit still lets the submitted call run to the end and
            // then frees the thread; future.get below waits for it.
            ex.shutdown();

            try {
                ApiResponse response = future.get();
                OmoteLog.d("Response#%s %s", mTaskId, response.toString());
                // onPostExecute runs on the calling thread here, so the listener callbacks, and
                // any IllegalStateException thrown, reach the caller of execute.
                onPostExecute(response);
            } catch (InterruptedException e) {
                OmoteLog.printStackTrace(e);
                // Restores the interrupt flag that future.get cleared so the caller can still see
                // it; the listener gets no callback in this case.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                OmoteLog.printStackTrace(e);
                mResponseListener.onRequestFatal(e);
            }

        } else {
            FutureTask<ApiResponse> task = new FutureTask<ApiResponse>(callable) {
                @Override
                public void done() {
                    // done also runs after a cancellation, and a cancelled task has no result, so
                    // calling get would throw.
                    if (isCancelled()) {
                        OmoteLog.e("canceled thread registration by timeout");
                        return;
                    }

                    try {
                        // Does not block, because done is only called once the task has completed;
                        // onPostExecute then runs on the pool thread.
                        ApiResponse response = get();
                        OmoteLog.d("Response#%s %s", mTaskId, response.toString());
                        onPostExecute(response);
                    } catch (InterruptedException e) {
                        OmoteLog.printStackTrace(e);
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        OmoteLog.printStackTrace(e);
                        mResponseListener.onRequestFatal(e);
                    }
                }
            };
            OMOTENASHI_THREAD_POOL_EXECUTOR.execute(task);
        }
    }

    /**
     * Maps each of the three statuses to its listener callback. A SUCCESS without a body, an ERROR
     * without an error body or a FATAL without an exception throws IllegalStateException instead
     * of calling the listener.
     */
    private void onPostExecute(@NonNull ApiResponse response) {
        OmoteLog.d("Response#%s %s", mTaskId, response.toString());

        switch (response.getStatus()) {
            case SUCCESS:
                // onResponseBodyの呼び出し
                if (response.getBody() != null) {
                    mResponseListener.onRequestSuccess(response.getBody());
                } else {
                    throw new IllegalStateException("Response body is null.");
                }

                break;
            case ERROR:
                // onRequestErrorの呼び出し
                if (response.getErrorBody() != null) {
                    mResponseListener.onRequestError(response.getErrorBody());
                } else {
                    throw new IllegalStateException("Response body is null.");
                }
                break;
            case FATAL:
                // レスポンスのExceptionが空の場合の処理
                if (response.getException() == null) {
                    // 通信中のExceptionでないなら原因不明
                    throw new IllegalStateException("Exception is null.");
                }

                // onRequestFatalの呼び出し
                mResponseListener.onRequestFatal(response.getException());
                break;
        }
    }

    public ApiExecutor(@NonNull ApiTaskResponseListener responseListener,
            @NonNull ReadTimeout readTimeout) {
        mResponseListener = responseListener;
        mReadTimeout = readTimeout;
    }

    /**
     * API通信を行う.
     *
     * @param request {@link AbstractApiRequest}のインスタンス
     * @return API Response Body.
     * @throws IOException if API failed.
     */
    @NonNull
    protected ApiResponse sendRequest(@NonNull AbstractApiRequest request) throws IOException {
        // URL
        URL url = new URL(request.getUrl().getUri().toString());

        // openConnection does not connect yet; the method, timeouts and headers must be set before
        // connect below.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(HTTP_METHOD_POST); // HTTPメソッド
        conn.setDoInput(true); // 入力可能
        conn.setDoOutput(true); // 出力可能
        // Example: with the default static value and ReadTimeout.NORMAL, a request gets 5000 ms to
        // connect and 1000 ms per read.
        conn.setConnectTimeout(sDebugConnectionTimeoutMsec); // 接続タイムアウト
        conn.setReadTimeout(mReadTimeout.getTimeoutMsec()); // 読み込みタイムアウト

        // Header
        for (Map.Entry<String, String> e : request.getHeader().getParams().entrySet()) {
            // setRequestProperty replaces any earlier value for the same key, so each header name
            // is sent once.
            conn.setRequestProperty(e.getKey(), e.getValue());
        }

        try {
            // HTTP接続開始
            conn.connect();

            // データ出力
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            // The body is written in one call and the stream is closed before getResponseCode,
            // which waits for the server's reply.
            os.write(request.getBody().getBytes());
            os.flush();
            os.close();

            // 結果処理
            int responseCode = conn.getResponseCode();
            // getInputStream throws FileNotFoundException for error statuses such as 404. That
            // case is reported as a status error with the error-stream body, while other I/O
            // failures propagate to doInBackground.
            try {
                // 入力ストリームが取得できれば正常終了
                InputStream is = conn.getInputStream();
                ApiResponse response = ApiResponse.createOnSuccess(responseCode,
                        readResponseBody(is));

                debugCallback(request, response.toString(), response.getResponseCode());
                return response;
            } catch (FileNotFoundException e) {
                // HTTPコードがエラーのとき
                InputStream errStream = conn.getErrorStream();
                // getErrorStream is null when no error body is available, which becomes an empty
                // string.
                ApiResponse response = ApiResponse.createOnStatusError(responseCode,
                        errStream == null ? "" : readResponseBody(errStream));

                debugCallback(request, response.toString(), response.getResponseCode());
                return response;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            OmoteLog.e("通信時に ArrayIndexOutOfBoundsException が発生しました");

            // Converting to IOException lets doInBackground handle this like any other failed
            // send.
            throw new IOException(
                    "APIArrayIndexOutOfBoundsException occurs at Omotenashi API Request");
        } finally {
            // 接続を切る
            conn.disconnect();
        }
    }

    /**
     * We can get API requests and reponses at onRequestResult.
     *
     * @param request      The request used at API (makes body, header, endpoint).
     * @param responseBody The responseBody to be a callback.
     * @param responseCode The responseCode to be a callback.
     */
    private void debugCallback(@NonNull AbstractApiRequest request,
            @NonNull String responseBody, int responseCode) {
        CallbackBlock callbackBlock = Component.getInstance().getCallbackBlock();
        // If callback is null (callback == null), do nothing here.
        if (callbackBlock != null) {
            JSONObject header = new JSONObject(request.getHeader().getParams());
            String pathSegments = request.getUrl().getUri().getPath();
            String[] segments = pathSegments.split("/", 0);
            // Example: path /api/v1/launch splits into "", "api", "v1" and "launch", so the
            // endpoint is launch. Limit 0 drops trailing empty strings, so /api/launch/ also gives
            // launch.
            String endPoint = segments[segments.length - 1];

            RequestResponse requestResponse = new RequestResponse(header,
                    request.getBody().getJSONObject(), endPoint, responseBody, responseCode);
            callbackBlock.onRequestResult(requestResponse);
        }
    }

    @NonNull
    private String readResponseBody(@NonNull InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // readLine strips line breaks and the lines are joined with nothing, so a multi-line body
        // comes back as one line.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

    /**
     * Fixed for the instance's lifetime, so every log line of one executor carries the same id.
     */
    @NonNull
    protected String getTaskId() {
        return mTaskId;
    }

    /**
     * Inner class, so call runs the enclosing task's doInBackground; this lets execute submit the
     * same work on either the sync or the async branch.
     */
    private class ApiCallable implements Callable<ApiResponse> {

        @NonNull
        AbstractApiRequest[] params;

        ApiCallable(AbstractApiRequest... params) {
            this.params = params;
        }

        @Override
        public ApiResponse call() {
            return doInBackground(params);
        }
    }

    /**
     * Acquire connection time out [msec]. This method is for debug only.
     *
     * @return time out [msec]
     */
    @IntRange(from = 0)
    public static int getDebugTimeoutMsec() {
        return sDebugConnectionTimeoutMsec;
    }

    /**
     * Set connection time out [msec]. This method is for debug only.
     *
     * @param msec time out [msec]
     */
    public static void setDebugTimeoutMsec(@IntRange(from = 0) int msec) {
        // Static, so the change applies to the next sendRequest of every executor, including ones
        // already created.
        sDebugConnectionTimeoutMsec = msec;
    }

    /**
     * Default connect timeout of 5000 ms; HttpURLConnection treats 0 as no connect timeout.
     */
    private static int sDebugConnectionTimeoutMsec = 5000;
}
