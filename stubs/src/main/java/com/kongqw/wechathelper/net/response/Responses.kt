// Stand-in for WeChatHelper: WeChat OAuth responses as parsed from JSON.
package com.kongqw.wechathelper.net.response

class AccessTokenInfo(var access_token: String? = null, var openid: String? = null)

class WeChatUserInfo(var openid: String? = null, var nickname: String? = null, var headimgurl: String? = null)
