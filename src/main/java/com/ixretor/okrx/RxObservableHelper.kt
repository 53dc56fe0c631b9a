/*
 * Builds requests the same way as the Flowable helper, but returns them as an RxJava Observable,
 * and every branch parses the body with JsonConvert.
 */
package com.ixretor.okrx

import com.ixretor.extend.JsonConvert
import com.ixretor.okrx.adapter.ObservableBody
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.HttpMethod
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.request.base.Request
import io.reactivex.Observable
import java.lang.reflect.Type

object RxObservableHelper {


    fun <T> request(
            method: HttpMethod = HttpMethod.POST
            , url: String = ""
            , isMultipart: Boolean = false
            , type: Type? = null
            , clazz: Class<T>? = null
            , params: HttpParams? = null
            , headers: HttpHeaders? = null)
            : Observable<T> {
        // There is no else branch, so the when must stay exhaustive over HttpMethod. GET, HEAD and
        // TRACE are created without the isMultipart flag.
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
        // The first match picks the converter. A Type wins over clazz, so passing both uses type.
        // With neither, JsonConvert is built with no target.
        when {
            type != null -> request.converter(JsonConvert(type))
            clazz != null -> request.converter(JsonConvert<T>(clazz))
            else -> request.converter(JsonConvert<T>())
        }
        return request.adapt(ObservableBody())
    }

}
