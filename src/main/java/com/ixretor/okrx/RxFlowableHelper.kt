/*
 * Builds one HTTP request on OkGo from a method, a URL and optional params and headers, and
 * returns it as an RxJava Flowable of the converted response. The method picks the OkGo factory. A
 * target class selects Jackson parsing; without one, the body text is passed on unchanged.
 */
package com.ixretor.okrx

import com.ixretor.extend.jackson.JacksonConvert
import com.ixretor.okrx.adapter.FlowableBody
import com.lzy.okgo.OkGo
import com.lzy.okgo.convert.Converter
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpMethod
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.request.base.Request
import io.reactivex.Flowable
import okhttp3.Response

object RxFlowableHelper {


    /**
     * see [com.lzy.okgo.OkGo]
     */
    fun <T> request(
            method: HttpMethod = HttpMethod.POST
            , url: String = ""
            , isMultipart: Boolean = false
            , clazz: Class<T>? = null
            , params: HttpParams? = null
            , headers: HttpHeaders? = null): Flowable<T> {

        // The when has no else, so it must cover every HttpMethod value. isMultipart reaches only
        // POST, PUT, DELETE, PATCH and OPTIONS; GET, HEAD and TRACE ignore it.
        val request: Request<T, out Request<T, *>> = when (method) {
            HttpMethod.GET -> OkGo.get(url)
            HttpMethod.POST -> OkGo.post<T>(url).isMultipart(isMultipart)
            HttpMethod.PUT -> OkGo.put<T>(url).isMultipart(isMultipart)
            HttpMethod.DELETE -> OkGo.delete<T>(url).isMultipart(isMultipart)
            HttpMethod.HEAD -> OkGo.head(url)
            HttpMethod.PATCH -> OkGo.patch<T>(url).isMultipart(isMultipart)
            HttpMethod.OPTIONS -> OkGo.options<T>(url).isMultipart(isMultipart)
            HttpMethod.TRACE -> OkGo.trace(url)

        }
        request.headers(headers)
        request.params(params)
        if (clazz != null) {
            // For example, clazz = User::class.java makes the Flowable carry User objects parsed
            // by Jackson.
            request.converter(JacksonConvert<T>(clazz))
        } else {
            // without a target class the raw response body is passed on
            request.converter(object : Converter<T> {
                @Suppress("UNCHECKED_CAST")
                override fun convertResponse(response: Response): T {
                    // The cast is unchecked, so in this branch T has to be String for callers to
                    // use the result.
                    return response.body()?.string() as T
                }
            })
        }
        return request.adapt(FlowableBody())
    }

}
