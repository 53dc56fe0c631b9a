/*
 * Configures and starts the global OkGo instance in one call. It sets OkGo's own logging switch
 * and builds an OkHttpClient with a body-level logging interceptor, 60-second timeouts and a
 * database-backed cookie jar. It then hands that client to OkGo with caching off and three
 * retries.
 */
package com.ixretor

import android.app.Application
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.DBCookieStore
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import com.lzy.okgo.utils.OkLogger
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import java.util.logging.Level

object OkGoHelper {

    fun initOkGo(app: Application, logTag: String = "OkGo", isEnable: Boolean = false) {
        // logTag and isEnable reach only OkLogger. The interceptor below is added in every case
        // and logs under its own fixed tag.
        OkLogger.debug(logTag, isEnable)//非开发模式可以选择不打印
        val builder = okhttp3.OkHttpClient.Builder()
        //log相关
        val loggingInterceptor = HttpLoggingInterceptor("OkGo")        //打印的拦截器
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY)
        loggingInterceptor.setColorLevel(Level.INFO)
        builder.addInterceptor(loggingInterceptor)
        //超时时间设置，默认60秒
        builder.readTimeout(60000, TimeUnit.MILLISECONDS)      //全局的读取超时时间
        builder.writeTimeout(60000, TimeUnit.MILLISECONDS)     //全局的写入超时时间
        builder.connectTimeout(60000, TimeUnit.MILLISECONDS)   //全局的连接超时时间
        //自动管理cookie（或者叫session的保持）
        builder.cookieJar(CookieJarImpl(DBCookieStore(app)))
        // build() runs only after every builder setting above, because the built client does not
        // pick up later changes to the builder.
        OkGo.getInstance().init(app)                           //必须调用初始化
                .setOkHttpClient(builder.build()) //建议设置OkHttpClient，不设置将使用默认的
                .setCacheMode(CacheMode.NO_CACHE)                //全局统一缓存模式，默认不使用缓存，可以不传
                .setCacheTime(-1)    //全局统一缓存时间，默认永不过期，可以不传
                .retryCount = 3 //全局统一超时重连次数，默认为三次，那么最差的情况会请求4次(一次原始请求，三次重连请求)，不需要可以设置为0
    }

}
