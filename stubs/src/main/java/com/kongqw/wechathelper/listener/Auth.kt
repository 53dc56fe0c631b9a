// Stand-in for WeChatHelper's sign-in (plain, not rebuilt): reports that WeChat sign-in is not available; no user is handed back.
package com.kongqw.wechathelper.listener

import android.widget.Toast
import com.kongqw.wechathelper.WeChatBaseHelper
import com.kongqw.wechathelper.net.response.AccessTokenInfo
import com.kongqw.wechathelper.net.response.WeChatUserInfo

class AuthListener {
    // Never called: sign-in does not succeed here.
    fun onWeChatAuthLoginSuccess(block: (AccessTokenInfo?, WeChatUserInfo?) -> Unit) {}
}

fun WeChatBaseHelper.auth(block: AuthListener.() -> Unit) {
    AuthListener().apply(block)
    Toast.makeText(context, "微信登录不可用", Toast.LENGTH_SHORT).show()
}
