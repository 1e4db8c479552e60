package jp.co.zenvanex.iabplugin

/**
 * Purchaseステートメントの結果を通知するコールバックインターフェース。
 * Callback interface to notify the result of the purchase operation.
 */
interface PurchaseCallback {

    /**
     * Purchase処理が成功したことを通知する。
     *
     * Notifies the application that billing has succeeded.
     * Propagate the results of Purchase.
     */
    fun onSuccess(json: String)

    /**
     * ユーザーが購入を途中でキャンセルした場合に呼ばれるコールバックメソッド。
     *
     * Callback method called when the user cancels the purchase progress.
     */
    fun onCancel()

    /**
     * 購入に失敗した場合に呼ばれるコールバックメソッド。
     *
     * @param errorCode int
     * @param errorMessage Error message
     */
    fun onError(errorCode: Int, errorMessage: String)

}
