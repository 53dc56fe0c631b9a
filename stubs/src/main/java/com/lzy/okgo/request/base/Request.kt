// Stand-in for OkGo: requests built on OkHttp; GET-like ones put params in the query, others send a form.
package com.lzy.okgo.request.base

import com.lzy.okgo.OkGo
import com.lzy.okgo.adapter.Call
import com.lzy.okgo.adapter.CallAdapter
import com.lzy.okgo.convert.Converter
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpMethod
import com.lzy.okgo.model.HttpParams
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.RequestBody

@Suppress("UNCHECKED_CAST")
abstract class Request<T, R>(val method: HttpMethod, val url: String) {
    val params = HttpParams()
    val headers = HttpHeaders()
    var converter: Converter<T>? = null
        private set

    fun params(params: HttpParams?): R { params?.let { this.params.put(it) }; return this as R }
    fun params(key: String, value: String): R { params.put(key, value); return this as R }
    fun params(key: String, value: Boolean): R { params.put(key, value); return this as R }
    fun headers(headers: HttpHeaders?): R { headers?.let { this.headers.put(it) }; return this as R }
    fun headers(key: String, value: String): R { headers.put(key, value); return this as R }
    fun converter(converter: Converter<T>): R { this.converter = converter; return this as R }
    fun <E> adapt(adapter: CallAdapter<T, E>): E = adapter.adapt(Call(this))

    protected abstract fun generateRequest(builder: okhttp3.Request.Builder): okhttp3.Request.Builder

    fun rawCall(): okhttp3.Call {
        // This stub sends only this request's headers, while OkGo also adds the common headers set
        // on OkGo.
        val builder = okhttp3.Request.Builder().url(url).headers(Headers.of(headers.headersMap))
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest(builder).build())
    }
}

class NoBodyRequest<T>(method: HttpMethod, url: String) : Request<T, NoBodyRequest<T>>(method, url) {
    override fun generateRequest(builder: okhttp3.Request.Builder): okhttp3.Request.Builder {
        val httpUrl = HttpUrl.get(url).newBuilder()
        params.urlParamsMap.forEach { (k, v) -> httpUrl.addQueryParameter(k, v) }
        return builder.url(httpUrl.build()).method(method.name, null)
    }
}

class BodyRequest<T>(method: HttpMethod, url: String) : Request<T, BodyRequest<T>>(method, url) {
    private var multipart = false

    fun isMultipart(isMultipart: Boolean): BodyRequest<T> { multipart = isMultipart; return this }

    /**
     * This stub sends only the params, as a form or a multipart form, while OkGo can also upload
     * files, JSON or raw strings.
     */
    override fun generateRequest(builder: okhttp3.Request.Builder): okhttp3.Request.Builder {
        val body: RequestBody = if (multipart) {
            val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            params.urlParamsMap.forEach { (k, v) -> mb.addFormDataPart(k, v) }
            mb.build()
        } else {
            val fb = FormBody.Builder()
            params.urlParamsMap.forEach { (k, v) -> fb.add(k, v) }
            fb.build()
        }
        return builder.method(method.name, body)
    }
}
