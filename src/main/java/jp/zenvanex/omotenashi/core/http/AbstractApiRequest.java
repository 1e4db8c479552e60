package jp.zenvanex.omotenashi.core.http;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpのRequestを表すInstance.
 */
public abstract class AbstractApiRequest implements ApiTaskResponseListener {

    /**
     * Send request.
     *
     * @param sync true to wait for the response on the calling thread.
     */
    @MainThread
    public void doSend(@NonNull ApiExecutor executor, boolean sync) {
        // With sync true the calling thread blocks until the listener has run.
        executor.execute(sync, this);
    }

    /**
     * Return Request Header.
     *
     * @return The Request Header.
     */
    @NonNull
    public abstract ApiRequestHeader getHeader();

    /**
     * Return a Request URL.
     *
     * @return The Request URL.
     */
    @NonNull
    public abstract ApiRequestUrl getUrl();

    /**
     * Return a Request Body.
     *
     * @return The Request Body.
     */
    @NonNull
    public abstract ApiRequestBody getBody();

    /**
     * The success and error bodies are ignored by default; subclasses override these methods to
     * use them.
     */
    @Override
    public void onRequestSuccess(@NonNull String responseBody) {
        // 処理なし
    }

    @Override
    public void onRequestError(@NonNull String responseBody) {
        // 処理なし
    }

    @Override
    public void onRequestFatal(@NonNull Exception e) {
        // Falls back when there is no message; for example, new IOException() logs
        // "java.io.IOException".
        String errStr = e.getMessage();
        if (errStr == null) {
            errStr = e.toString();
        }
        OmoteLog.e(errStr);
    }

    @Override
    public String toString() {
        try {
            // Header部分
            JSONObject headerJson = new JSONObject();
            for (Map.Entry<String, String> e : getHeader().getParams().entrySet()) {
                headerJson.put(e.getKey(), e.getValue());
            }

            // 全体
            JSONObject object = new JSONObject();
            object.put("URL", getUrl().getUri().toString());
            object.put("Header", headerJson);
            object.put("Body", getBody().getJSONObject());

            // Indented by 4 spaces, for log output.
            return object.toString(4);
        } catch (JSONException e) {
            // Any JSONException gives this fixed text, so JSON errors do not reach the logging
            // caller.
            return "[Invalid API Request]";
        }
    }
}
