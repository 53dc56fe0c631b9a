// Stand-in for OkGo: turns an OkHttp response into the request's result type.
package com.lzy.okgo.convert

import okhttp3.Response

interface Converter<T> {
    fun convertResponse(response: Response): T
}

/** The body as text. */
class StringConvert : Converter<String> {
    override fun convertResponse(response: Response): String = response.body()?.string() ?: ""
}
