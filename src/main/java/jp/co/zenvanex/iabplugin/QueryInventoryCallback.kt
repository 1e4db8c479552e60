package jp.co.zenvanex.iabplugin

/**
 * QueryInventoryステートメントの結果を通知するコールバックインターフェース。
 *
 * Callback interface to notify the result of the queryInventory operation.
 */
interface QueryInventoryCallback {

    /**
     * QueryInventory処理が成功したことを通知する。
     *
     * @param json 結果をまとめたJSON文字列
     */
    fun onSuccess(json: String)

    /**
     * QueryInventory処理が失敗したことを通知する。
     *
     * @param errorCode int
     * @param errorMessage Error message
     */
    fun onError(errorCode: Int, errorMessage: String)
}
