/*
 * Wraps Android Log so each level writes only while the companion isDebug flag is true; the flag
 * is shared, so setting it affects every instance.
 */
package jp.co.zenvanex.iabplugin

import android.util.Log

class IABPluginLogger {

    fun infomation(tag: String, info: String) {

        if (!isDebug) return

        Log.i(tag, info)
    }

    fun warn(tag: String, warn: String) {

        if (!isDebug) return

        Log.w(tag, warn)
    }

    fun verbose(tag: String, verbose: String) {

        if (!isDebug) return

        Log.v(tag, verbose)
    }

    fun debug(tag: String, debug: String) {

        if (!isDebug) return

        Log.d(tag, debug)
    }

    fun error(tag: String, error: String) {

        if (!isDebug) return

        Log.e(tag, error)
    }

    companion object {
        /**
         * False by default, so all logging stays silent until it is set.
         */
        var isDebug = false
    }
}
