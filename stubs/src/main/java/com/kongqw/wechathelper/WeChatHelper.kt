// Stand-in for WeChatHelper (plain, not rebuilt): WeChat sign-in is not available here; init does nothing.
package com.kongqw.wechathelper

import android.content.Context
import com.kongqw.wechathelper.net.IBaseRequest

open class WeChatBaseHelper(val context: Context)

class WeChatHelper private constructor(context: Context) : WeChatBaseHelper(context) {
    fun init(isDebug: Boolean, request: IBaseRequest) {}

    companion object {
        private var instance: WeChatHelper? = null

        @JvmStatic
        fun getInstance(context: Context) = instance ?: WeChatHelper(context.applicationContext ?: context).also { instance = it }
    }
}
