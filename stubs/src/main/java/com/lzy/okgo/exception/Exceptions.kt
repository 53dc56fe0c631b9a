// Stand-in for OkGo: its exception types.
package com.lzy.okgo.exception

/** A reply with a non-2xx status. */
class HttpException(response: okhttp3.Response) : RuntimeException("HTTP ${response.code()} ${response.message()}") {
    val code = response.code()
}

class StorageException(message: String? = null) : Exception(message)
