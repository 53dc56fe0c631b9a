// Stand-in for OkGo: switchable logcat logger.
package com.lzy.okgo.utils

import android.util.Log

object OkLogger {
    private var tag = "OkGo"
    var isLogEnable = true
        private set

    fun debug(tag: String, isEnable: Boolean) { this.tag = tag; isLogEnable = isEnable }
    fun i(tag: String, msg: String) { if (isLogEnable) Log.i(tag, msg) }
    fun e(msg: String?) { if (isLogEnable) Log.e(tag, msg.toString()) }
    fun printStackTrace(t: Throwable) { if (isLogEnable) Log.w(tag, t) }
}
