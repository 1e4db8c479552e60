package jp.zenvanex.omotenashi.http;

import androidx.annotation.IntRange;

public enum ReadTimeout {
    NORMAL(1000),
    LONG(3000),
    ;

    /**
     * Read timeout only, in ms. The connect timeout comes from ApiTask's shared static value.
     */
    ReadTimeout(@IntRange(from = 0) int timeout) {
        mTimeout = timeout;
    }

    @IntRange(from = 0)
    public int getTimeoutMsec() {
        return mTimeout;
    }

    @IntRange(from = 0)
    private final int mTimeout;

}
