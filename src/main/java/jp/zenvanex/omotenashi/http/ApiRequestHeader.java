package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;

import java.util.Map;

/**
 * Header fields of a request, and how often the request has been retried.
 */
public interface ApiRequestHeader {

    @NonNull
    Map<String, String> getParams();

    int getRetryCount();
}
