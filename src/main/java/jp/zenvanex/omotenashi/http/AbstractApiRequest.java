/*
 * Base class for one API call: subclasses supply the URL, headers and body, and this class runs
 * the call on an ApiTask and receives its outcome as that task's ApiTaskResponseListener. doSend
 * starts the task with this request as its single argument. The task posts the request and later
 * calls onRequestSuccess, onRequestError or onRequestFatal. By default the success and error
 * callbacks do nothing and the fatal one only logs. toString renders the URL, headers and body as
 * indented JSON, and ApiTask logs that text before sending.
 */
package jp.zenvanex.omotenashi.http;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIリクエストのFascadeクラス。このクラスで定義したフィールドをもとに<br>
 * リクエストを登録し、コールバックを呼び出す。
 * <p>
 * プログラマが実装するべきもの
 * ・リクエストURL
 * ・パラメータ（ヘッダ、ボディ）の追加
 * ・コールバッククラス（リクエスト成功時／エラー時／例外発生時）の設定
 *
 */
public abstract class AbstractApiRequest implements ApiTaskResponseListener {

    /**
     * リクエストへのパラメータを保持するクラスを取得する。<br>
     */
    @NonNull
    public abstract ApiRequestBody getBody();

    /**
     * リクエストへのヘッダ情報を保持するクラスを取得する。<br>
     */
    @NonNull
    public abstract ApiRequestHeader getHeader();

    /**
     * リクエスト対象のURLを格納するクラスを取得する。<br>
     */
    @NonNull
    public abstract ApiRequestUrl getUrl();


    /**
     * 指定された引数に沿って実際に通信を実行する。<br>
     *
     * @param waitForResult
     *            trueが渡された場合、同期的にリクエストを送信し、その完了を待つ。<br>
     *            falseが渡された場合、バックグラウンドでコネクション接続およびレスポンス取得を行なう(非同期通信)
     */
    @MainThread
    public void doSend(@NonNull ApiTask task, boolean waitForResult) {

        // Holds a failure thrown by get() itself. Such failures are only logged and trigger no
        // listener callback here.
        Exception mappingException = null;
        // With waitForResult true, get() blocks the calling main thread until doInBackground
        // finishes. The listener callbacks still arrive through the task's onPostExecute on the
        // main thread.
        try {

            // Honeycomb以降においてバックグラウンドの処理を複数スレッドで実行できるようにするために
            // ThreadPoolExecutorを利用してAsyncTaskを実行します
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // ThreadPoolExectutorでAsyncTaskを実行
                if (waitForResult) {
                    // 同期で処理
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this).get();
                } else {
                    // 非同期で処理
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
                }
            } else {
                // execute() でAsyncTaskを実行
                if (waitForResult) {
                    // 同期で処理
                    task.execute(this).get();
                } else {
                    // 非同期で処理
                    task.execute(this);
                }
            }
        } catch (InterruptedException exception) {
            mappingException = exception;
        } catch (ExecutionException exception) {
            mappingException = exception;
        }
        // Nothing here cancels the task, so after an InterruptedException the request may still
        // complete in the background.
        if (mappingException != null) {
            OmoteLog.printStackTrace(mappingException);
        }
    }

    /**
     * サーバーとの通信に成功したが、エラーステータスが返された場合、<br>
     * 適切なエラー処理を記述してください。<br>
     */
    @Override
    public void onRequestError(@NonNull String errorBody) {
        // No code.
    }

    /**
     * 例外が発生した場合、適切なエラー処理を行ってください。<br>
     * （タイムアウト、例外発生時の処理）<br>
     * 個々にエラーの詳細を通知する必要がある場合、一つずつ例外をcatchするなどしてください。<br>
     * <br>
     * デフォルトではログを出力するのみです。<br>
     */
    @Override
    public void onRequestFatal(@NonNull Exception e) {
        // Some exceptions carry no message, so toString (class name plus message) is logged
        // instead. For example, a bare IOException logs as java.io.IOException.
        String detailMessage = e.getMessage();
        OmoteLog.e(detailMessage == null ? e.toString() : detailMessage);
    }

    /**
     * Receives the body read from the connection's input stream. It does nothing by default.
     */
    @Override
    public void onRequestSuccess(@NonNull String responseBody) {
        // No code.
    }

    /**
     * API情報を含むJSONを生成、文字列で返す。
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {

        String message;

        // A JSONException from any put replaces the whole dump with the fixed marker, never a
        // partial object.
        try {
            JSONObject header = new JSONObject();
            // Header pairs are copied one by one so they nest as a JSON object under the Header
            // key.
            for (Map.Entry<String, String> entry : getHeader().getParams().entrySet()) {
                header.put(entry.getKey(), entry.getValue());
            }
            JSONObject debugInfo = new JSONObject();
            debugInfo.put("URL", getUrl().getUri().toString());
            debugInfo.put("Header", header);
            debugInfo.put("Body", getBody().getJSONObject());
            // Indents four spaces per nesting level so the log is readable.
            message = debugInfo.toString(4);
        } catch (JSONException e) {
            message = "[Invalid API Request]";
        }

        return message;
    }
}
