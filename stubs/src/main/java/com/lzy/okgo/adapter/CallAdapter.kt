// Stand-in for OkGo: a request's call (runs it synchronously) and the adapters that wrap it.
package com.lzy.okgo.adapter

import com.lzy.okgo.OkGo
import com.lzy.okgo.exception.HttpException
import com.lzy.okgo.request.base.Request
import java.io.IOException

interface CallAdapter<T, R> {
    fun adapt(call: Call<T>): R
}

class Call<T>(private val request: Request<T, *>) {
    @Volatile private var rawCall: okhttp3.Call? = null
    @Volatile private var canceled = false

    /** Runs the request (retrying failed connections), converts a 2xx body; else throws HttpException. */
    fun execute(): T {
        var tries = 0
        while (true) {
            val call = request.rawCall()
            rawCall = call
            if (canceled) call.cancel()
            val response = try {
                call.execute()
            } catch (e: IOException) {
                if (!canceled && tries++ < OkGo.getInstance().retryCount) continue
                throw e
            }
            response.use {
                if (!it.isSuccessful) throw HttpException(it)
                return request.converter!!.convertResponse(it)
            }
        }
    }

    fun cancel() {
        canceled = true
        rawCall?.cancel()
    }
}
