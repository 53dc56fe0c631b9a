// Stand-in for OkGo: logs requests and responses (when OkLogger is enabled) at the chosen detail.
package com.lzy.okgo.interceptor

import com.lzy.okgo.utils.OkLogger
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Response
import okio.Buffer
import java.util.logging.Logger

class HttpLoggingInterceptor(tag: String) : Interceptor {
    enum class Level { NONE, BASIC, HEADERS, BODY }

    private val logger = Logger.getLogger(tag)
    private var printLevel = Level.NONE
    private var colorLevel = java.util.logging.Level.INFO

    fun setPrintLevel(level: Level) { printLevel = level }
    fun setColorLevel(level: java.util.logging.Level) { colorLevel = level }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (printLevel == Level.NONE || !OkLogger.isLogEnable) return chain.proceed(request)
        log("--> ${request.method()} ${request.url()}")
        if (printLevel >= Level.HEADERS) log(request.headers().toString())
        val body = request.body()
        if (printLevel == Level.BODY && body != null && body !is MultipartBody) {
            log(Buffer().also { body.writeTo(it) }.readUtf8())
        }
        val start = System.nanoTime()
        val response = try { chain.proceed(request) } catch (e: Exception) { log("<-- HTTP FAILED: $e"); throw e }
        log("<-- ${response.code()} ${response.message()} ${request.url()} (${(System.nanoTime() - start) / 1000000}ms)")
        if (printLevel >= Level.HEADERS) log(response.headers().toString())
        // This stub logs at most the first MiB of the response body, while OkGo reads and logs
        // plain-text bodies whole.
        if (printLevel == Level.BODY) log(response.peekBody(1L shl 20).string())
        return response
    }

    private fun log(msg: String) = logger.log(colorLevel, msg)
}
