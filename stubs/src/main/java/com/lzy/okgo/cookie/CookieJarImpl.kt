// Stand-in for OkGo: cookie jar backed by a cookie store.
package com.lzy.okgo.cookie

import com.lzy.okgo.cookie.store.DBCookieStore
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieJarImpl(val cookieStore: DBCookieStore) : CookieJar {
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookieStore.saveCookie(url, cookies)
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore.loadCookie(url)
}
