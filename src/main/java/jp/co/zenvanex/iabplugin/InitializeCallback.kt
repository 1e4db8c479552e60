package jp.co.zenvanex.iabplugin

/**
 * Initializeステートメントの結果を通知するコールバックインターフェース。
 * Callback interface to notify the result of the initialize operation.
 */
interface InitializeCallback {

    /**
     * Initialize処理が成功したことを通知する。
     */
    fun onSuccess()

    /**
     * Initialize処理に失敗したことを通知する。
     */
    fun onError(errorCode: Int, errorMessage: String)
}
