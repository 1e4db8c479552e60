package jp.zenvanex.omotenashi;

import androidx.annotation.IntRange;

import jp.zenvanex.omotenashi.http.ApiTask;

/**
 * 開発用のメソッドを集めたクラス.
 */
public final class OmotenashiPrivate {

    /**
     * Private constructor to disable instantiation.
     */
    private OmotenashiPrivate() {
    }

    /**
     * Return Omotenashi API connection timeout.
     *
     * @return connection timeout [msec]
     */
    @IntRange(from = 0)
    public static int getDebugRequestTimeoutMsec() {
        return ApiTask.getDebugTimeoutMsec();
    }

    /**
     * Set Omotenashi API connection timeout.
     *
     * @param msec timeout value [msec]
     */
    public static void setDebugRequestTimeoutMsec(@IntRange(from = 0) int msec) {
        // Sets the connect timeout for every executor, used by connections opened after this call.
        // A value of 0 means no connect timeout.
        ApiTask.setDebugTimeoutMsec(msec);
    }

    /**
     * Clear debug info. Does nothing.
     */
    public static void clearDebugInfo() {
    }
}
