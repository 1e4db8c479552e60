package jp.zenvanex.omotenashi;

/**
 * Receives the outcome of a request: true when the server answered with a success status.
 */
public interface EventApiListener {

    void onRequestResult(boolean isSuccess);
}
