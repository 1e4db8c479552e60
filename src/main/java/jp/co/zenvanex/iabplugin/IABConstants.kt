/*
 * Holds shared error message strings that any code can read but only this object can reassign.
 */
package jp.co.zenvanex.iabplugin

/**
 * エラーメッセージ、各種パラメータ等に用いる定数。
 */
object IABConstants {

    var NOT_QUERY_INVENTORY_ERROR = "You must query inventory before this step"
        private set
    var BILLING_NOT_RUNNING_ERROR = "The billing service is not running or billing is not supported. Aborting."
        private set

}
