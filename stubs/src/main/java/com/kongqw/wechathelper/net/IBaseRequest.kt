// Stand-in for WeChatHelper: the requests an app supplies for WeChat's OAuth calls.
package com.kongqw.wechathelper.net

import com.kongqw.wechathelper.net.response.AccessTokenInfo
import com.kongqw.wechathelper.net.response.WeChatUserInfo
import io.reactivex.Observable

interface IBaseRequest {
    fun getAccessToken(appId: String, secret: String, code: String): Observable<AccessTokenInfo>
    fun getWeChatUserInfo(accessToken: String, openId: String): Observable<WeChatUserInfo>
}
