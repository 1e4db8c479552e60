package jp.co.zenvanex.iabplugin

/**
 * Consumeステートメントの結果を通知するコールバックインターフェース。
 * Callback interface to notify the result of the consume operation.
 */
interface ConsumeCallback {

    /**
     * Consume処理が成功したことを通知する。
     *
     * @param json 結果をまとめたJSON文字列
     */
    fun onSuccess(json: String)

    /**
     * Consume処理に失敗したことを通知する。
     *
     * @param errorCode int
     * @param errorMessage Error message
     */
    fun onError(errorCode: Int, errorMessage: String)
}
