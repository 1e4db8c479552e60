package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;

/**
 * Receives a request's outcome: a success body, an error-status body, or the exception.
 */
public interface ApiTaskResponseListener {

    void onRequestSuccess(@NonNull String responseBody);

    void onRequestError(@NonNull String errorBody);

    void onRequestFatal(@NonNull Exception e);
}
