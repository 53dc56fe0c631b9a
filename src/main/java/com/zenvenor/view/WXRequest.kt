/*
 * Fetches WeChat OAuth data with OkGo GET requests, converts each JSON reply into a typed object
 * and returns it as an RxJava Observable after a shared scheduler transformer. getAccessToken
 * trades an authorization code for token info. getWeChatUserInfo then takes an access token and an
 * open id and loads the user's profile.
 */
package com.zenvenor.view

import com.zenvenor.utils.applyObservableSchedulers
import com.kongqw.wechathelper.net.IBaseRequest
import com.kongqw.wechathelper.net.response.AccessTokenInfo
import com.kongqw.wechathelper.net.response.WeChatUserInfo
import com.ixretor.extend.JsonConvert
import com.ixretor.okrx.adapter.ObservableBody
import com.lzy.okgo.OkGo
import io.reactivex.Observable

class WXRequest : IBaseRequest {
    /**
     * Sends the app id, secret and code as query parameters, with grant_type fixed to
     * authorization_code.
     */
    override fun getAccessToken(appId: String, secret: String, code: String): Observable<AccessTokenInfo> {
        return OkGo.get<AccessTokenInfo>("https://api.weixin.qq.com/sns/oauth2/access_token")
                .params("appid", appId)
                .params("secret", secret)
                .params("code", code)
                .params("grant_type", "authorization_code")
                .converter(object : JsonConvert<AccessTokenInfo>() {})
                .adapt(ObservableBody())
                .compose(applyObservableSchedulers())
    }

    override fun getWeChatUserInfo(accessToken: String, openId: String): Observable<WeChatUserInfo> {
        return OkGo.get<WeChatUserInfo>("https://api.weixin.qq.com/sns/userinfo")
                .params("access_token", accessToken)
                .params("openid", openId)
                .converter(object : JsonConvert<WeChatUserInfo>() {})
                .adapt(ObservableBody())
                .compose(applyObservableSchedulers())
    }
}
