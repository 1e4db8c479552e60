package jp.zenvanex.omotenashi.http;

import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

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

import jp.zenvanex.omotenashi.Component;
import jp.zenvanex.omotenashi.DebugApiListener;
import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONObject;

/**
 * Sends one request as an HTTP POST on an AsyncTask worker thread and hands the outcome to a
 * listener on the main thread. doInBackground calls sendRequest, which writes the headers and
 * body, reads the status and then either the body or the error stream, and wraps the result in an
 * ApiResponse. IO failures become FATAL responses; on a socket timeout, handleTimeoutException
 * runs first. onPostExecute then dispatches by status to the listener. The connect timeout is one
 * static value shared by all tasks, while the read timeout is set per task.
 */
public abstract class ApiTask extends AsyncTask<AbstractApiRequest, Void, ApiResponse> {

    private static final String HTTP_METHOD_POST = "POST";
    // 接続タイムアウト(ms)
    private static int sDebugConnectionTimeoutMsec = 5000;
    @NonNull
    private final ReadTimeout mReadTimeout;
    @NonNull
    private final ApiTaskResponseListener mResponseListener;
    @NonNull
    private final String mTaskId;


    public ApiTask(@NonNull ApiTaskResponseListener listener, @NonNull ReadTimeout readTimeout) {
        // A fresh UUID per task lets the Request# and Response# log lines of one call be matched.
        mTaskId = UUID.randomUUID().toString();
        mResponseListener = listener;
        mReadTimeout = readTimeout;
    }


    /**
     * Reports each finished call only when Component has a debug listener set. The API name is the
     * last path segment: /v1/user/login gives login. Because split with limit 0 drops trailing
     * empty strings, /v1/login/ also gives login.
     */
    private void debugCallback(@NonNull AbstractApiRequest request, @NonNull String response) {
        DebugApiListener debugListener = Component.getInstance().getDebugListener();

        if (debugListener != null) {
            // header
            Map<String, String> params = request.getHeader().getParams();
            JSONObject paramsJson = new JSONObject(params);
            // api name
            String[] split = request.getUrl().getUri().getPath().split("/", 0);
            String apiName = split[split.length - 1];
            // body
            JSONObject body = request.getBody().getJSONObject();
            // send to listener
            debugListener.onRequestResult(paramsJson, body, apiName, response);
        }
    }

    /**
     * Returns the connect timeout, in milliseconds, that every sendRequest applies to its
     * connection.
     */
    @IntRange(from = 0)
    public static int getDebugTimeoutMsec() {
        return sDebugConnectionTimeoutMsec;
    }

    @NonNull
    private String readResponseBody(@NonNull InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        // readLine strips line terminators and the lines are appended with no separator. A body
        // with the lines a and b therefore comes back as ab.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line = null;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        // Closes the stream passed in, whether it is the input stream or the error stream.
        in.close();
        return builder.toString();
    }

    /**
     * Affects connections opened after this call; a connection already configured keeps its
     * timeout.
     */
    public static void setDebugTimeoutMsec(@IntRange(from = 0) int timeoutMsec) {
        sDebugConnectionTimeoutMsec = timeoutMsec;
    }

    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... request) {

        // Only the first argument is used; doSend passes exactly one request.
        OmoteLog.d("Request#%s %s", mTaskId, request[0].toString());

        //
        // 通信を行なう。タイムアウト（SocketTimeout）の場合はタイムアウト処理を行なう。
        // その他の例外もあるが、想定しないエラーだと考えられるため、その他のエラーとする。
        //
        ApiResponse response = null;
        try {

            response = sendRequest(request[0]);
            // Runs only when sendRequest returned without throwing, which includes the
            // error-status case.
            sendRetryRequest(); // RetryAPIが必要ならば

        } catch (SocketTimeoutException exception) {
            // タイムアウト処理
            handleTimeoutException(request[0]);
            // The subclass's timeout handling runs before the FATAL response is built and reported
            // to the debug listener.
            response = ApiResponse.createOnException(exception);
            debugCallback(request[0], response.toString());
        } catch (IOException exception) {
            // Any other IOException, such as a malformed URL or a failed connect, also becomes a
            // FATAL response.
            response = ApiResponse.createOnException(exception);
            debugCallback(request[0], response.toString());
        }

        return response;
    }

    @NonNull
    protected String getTaskId() {
        return mTaskId;
    }

    /**
     * SocketTimeOutException発生時の処理
     * （成功/エラーステータスが返されたときは呼ばれない）
     *
     * @param request
     */
    protected abstract void handleTimeoutException(@NonNull AbstractApiRequest request);

    @Override
    protected void onPostExecute(ApiResponse response) {

        OmoteLog.d("Response#%s %s", mTaskId, response.toString());

        // Each status requires its matching field. If that field is null, an IllegalStateException
        // is thrown on the main thread instead of calling the listener.
        switch (response.getStatus()) {
            case SUCCESS:
                if (response.getBody() != null) {
                    mResponseListener.onRequestSuccess(response.getBody());
                } else {
                    throw new IllegalStateException("Response body is null.");
                }
                break;

            case ERROR:
                if (response.getErrorBody() != null) {
                    mResponseListener.onRequestError(response.getErrorBody());
                } else {
                    throw new IllegalStateException("Response body is null.");
                }
                break;

            case FATAL:
                if (response.getException() != null) {
                    mResponseListener.onRequestFatal(response.getException());
                } else {
                    throw new IllegalStateException("Exception is null.");
                }
                break;
        }
    }

    @NonNull
    protected ApiResponse sendRequest(@NonNull AbstractApiRequest request) throws IOException {

        // Each call opens a new connection. Request properties must be set before connect() below,
        // because HttpURLConnection rejects changes once connected.
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(request.getUrl().getUri().toString()).openConnection();
        urlConnection.setRequestMethod(HTTP_METHOD_POST);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setConnectTimeout(sDebugConnectionTimeoutMsec);
        urlConnection.setReadTimeout(mReadTimeout.getTimeoutMsec());
        //set the HTTP Header.
        for (Map.Entry<String, String> pair : request.getHeader().getParams().entrySet()) {
            urlConnection.setRequestProperty(pair.getKey(), pair.getValue());
        }
        //set the HTTP Body.
        try {
            // ここまでの処理では、ネットワークに接続されていないので例外が発行されても通信失敗とならない
            urlConnection.connect();

            // 送信処理を行い、レスポンスを取得する
            DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
            writer.write(request.getBody().getBytes());
            writer.flush();
            writer.close();

            // レスポンスを取得
            int status = urlConnection.getResponseCode();
            // HttpURLConnection throws FileNotFoundException from getInputStream for an error
            // status code, so that exception selects the ERROR branch. The status has already been
            // read by this point.
            try {
                // HTTP statusがエラーでなければこのブロックを通る
                ApiResponse response = ApiResponse.createOnSuccess(status, readResponseBody(urlConnection.getInputStream()));
                debugCallback(request, response.toString());
                return response;
            } catch (FileNotFoundException e) {
                // An error status without a body has no error stream.
                InputStream errorStream = urlConnection.getErrorStream();
                // When there is no error stream, the error body is the empty string, which still
                // yields ERROR.
                ApiResponse response = ApiResponse.createOnStatusError(status, errorStream == null ? "" : readResponseBody(errorStream));
                debugCallback(request, response.toString());
                return response;
            }
        } finally {
            // Runs on every exit, including when an IOException propagates up to doInBackground.
            urlConnection.disconnect();
        }
    }

    /**
     * 必要に応じてリトライ用のリクエストを送信する
     */
    protected abstract void sendRetryRequest();
}
