// Stand-in for OkGo: global client settings and request factories over OkHttp 3.
package com.lzy.okgo

import android.app.Application
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.model.HttpMethod
import com.lzy.okgo.request.base.BodyRequest
import com.lzy.okgo.request.base.NoBodyRequest
import okhttp3.OkHttpClient

class OkGo private constructor() {
    private var client = OkHttpClient()
    /** extra attempts after a failed connection */
    var retryCount = 3

    /**
     * OkGo keeps the application as its context, but this stub drops it.
     */
    fun init(app: Application): OkGo = this
    fun setOkHttpClient(okHttpClient: OkHttpClient): OkGo { client = okHttpClient; return this }
    fun getOkHttpClient(): OkHttpClient = client
    // nothing is cached (CacheMode.NO_CACHE only)
    fun setCacheMode(mode: CacheMode): OkGo = this
    /**
     * This stub ignores the time, while OkGo keeps it as the default cache lifetime.
     */
    fun setCacheTime(time: Long): OkGo = this

    companion object {
        private val instance = OkGo()
        fun getInstance() = instance
        fun <T> get(url: String) = NoBodyRequest<T>(HttpMethod.GET, url)
        fun <T> head(url: String) = NoBodyRequest<T>(HttpMethod.HEAD, url)
        fun <T> trace(url: String) = NoBodyRequest<T>(HttpMethod.TRACE, url)
        fun <T> post(url: String) = BodyRequest<T>(HttpMethod.POST, url)
        fun <T> put(url: String) = BodyRequest<T>(HttpMethod.PUT, url)
        fun <T> delete(url: String) = BodyRequest<T>(HttpMethod.DELETE, url)
        fun <T> patch(url: String) = BodyRequest<T>(HttpMethod.PATCH, url)
        fun <T> options(url: String) = BodyRequest<T>(HttpMethod.OPTIONS, url)
    }
}
