// Stand-in for OkGo: keeps cookies per host across runs (SharedPreferences), dropping expired ones.
package com.lzy.okgo.cookie.store

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * This stub keeps cookies in SharedPreferences, while OkGo's store keeps them in an SQLite
 * database.
 */
class DBCookieStore(context: Context) {
    private val prefs = context.getSharedPreferences("okgo_cookie", Context.MODE_PRIVATE)

    private fun stored(url: HttpUrl) = prefs.getStringSet(url.host(), null).orEmpty()
        .mapNotNull { Cookie.parse(url, it) }.filter { it.expiresAt() > System.currentTimeMillis() }

    @Synchronized
    fun saveCookie(url: HttpUrl, cookies: List<Cookie>) {
        val kept = stored(url).associateBy { "${it.name()};${it.domain()};${it.path()}" }.toMutableMap()
        cookies.forEach { kept["${it.name()};${it.domain()};${it.path()}"] = it }
        val live = kept.values.filter { it.expiresAt() > System.currentTimeMillis() }.map { it.toString() }
        prefs.edit().putStringSet(url.host(), live.toSet()).apply()
    }

    @Synchronized
    fun loadCookie(url: HttpUrl): List<Cookie> = stored(url).filter { it.matches(url) }
}
