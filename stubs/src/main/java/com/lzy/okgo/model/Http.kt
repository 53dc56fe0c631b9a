// Stand-in for OkGo: request parameters, headers and methods.
package com.lzy.okgo.model

enum class HttpMethod { GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS, TRACE }

/**
 * Holds text values only, one per key; OkGo's params also carry files.
 */
class HttpParams {
    val urlParamsMap = LinkedHashMap<String, String>()
    fun put(key: String, value: String) { urlParamsMap[key] = value }
    fun put(key: String, value: Long) { urlParamsMap[key] = value.toString() }
    fun put(key: String, value: Boolean) { urlParamsMap[key] = value.toString() }
    fun put(params: HttpParams) { urlParamsMap.putAll(params.urlParamsMap) }
}

class HttpHeaders {
    val headersMap = LinkedHashMap<String, String>()
    fun put(key: String, value: String) { headersMap[key] = value }
    fun put(headers: HttpHeaders) { headersMap.putAll(headers.headersMap) }
}
