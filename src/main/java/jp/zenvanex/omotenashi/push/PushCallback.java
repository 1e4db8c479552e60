/*
 * Callback contract the push package uses to report events: launches from remote and local
 * notifications, local notifications arriving in the foreground or background, and the server
 * results of enabling notifications and changing the country. The server results arrive as the
 * Result enum, which maps a boolean outcome to 1 or 0.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public interface PushCallback {

    /**
     * Outcome reported to onNotificationEnableChanged and onNotificationCountryChanged. Each
     * constant carries a numeric value limited to 0 or 1.
     */
    enum Result {
        RESULT_SUCCESS(1),
        RESULT_FAILURE(0);

        @IntRange(from = 0, to = 1)
        private final int mResult;

        Result(final int result) {
            mResult = result;
        }

        @IntRange(from = 0, to = 1)
        public int getResultValue() {
            return mResult;
        }

        public static Result getResult(final boolean isSuccess) {
            // Used by the server request listeners. For example, isSuccess true gives
            // RESULT_SUCCESS, whose getResultValue() is 1.
            return isSuccess ? RESULT_SUCCESS : RESULT_FAILURE;
        }
    }

    /**
     * アプリ起動中にリモートプッシュが着信した時のコールバック
     *
     * @param pushRemoteDataModel 受け取ったデータ
     */
    void onRemoteNotificationReceivedInForeground(final @NonNull PushRemoteDataModel pushRemoteDataModel);

    /**
     * アプリがバックグランド状態でリモートプッシュが着信した時のコールバック
     *
     * @param pushRemoteDataModel 受け取ったデータ
     */
    void onRemoteNotificationReceivedInBackground(final @NonNull PushRemoteDataModel pushRemoteDataModel);

    /**
     * 通常起動以外(通知その他から)でアプリが起動した時のコールバック
     *
     * @param pushRemoteDataModel 受け取ったデータ
     * @param data                pushに付属した任意データ
     */
    void onLaunchFromRemotePushNotification(final @NonNull PushRemoteDataModel pushRemoteDataModel,
                                            final @NonNull JSONObject data);

    /**
     * アプリ起動中にローカル通知が着信した時のコールバック
     *
     * @param pushLocalDataModel データ
     */
    void onLocalNotificationReceivedInForeground(final @NonNull PushLocalDataModel pushLocalDataModel);

    /**
     * アプリがバックグランド状態でローカル通知が着信した時のコールバック
     *
     * @param pushLocalDataModel データ
     */
    void onLocalNotificationReceivedInBackground(final @NonNull PushLocalDataModel pushLocalDataModel);

    /**
     * ローカル通知からアプリが起動した時のコールバック
     *
     * @param pushLocalDataModel データ
     */
    void onLaunchFromLocalNotification(final @NonNull PushLocalDataModel pushLocalDataModel);

    /**
     * 通知ON/OFFの切り替えが完了した時の呼ばれるコールバック
     */
    void onNotificationEnableChanged(@NonNull final Result result);

    /**
     * Countryの更新が完了した時に呼ばれるコールバック
     */
    void onNotificationCountryChanged(@NonNull final Result result);
}
