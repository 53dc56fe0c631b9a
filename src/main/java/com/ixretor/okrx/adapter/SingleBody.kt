package com.ixretor.okrx.adapter

import com.lzy.okgo.adapter.Call
import com.lzy.okgo.adapter.CallAdapter
import io.reactivex.Single

/**
 * Runs the call on subscription and gives the converted body; a failed call is an error.
 */
class SingleBody<T> : CallAdapter<T, Single<T>> {
    override fun adapt(call: Call<T>): Single<T> = Single.create { emitter ->
        emitter.setCancellable { call.cancel() }
        try {
            emitter.onSuccess(call.execute())
        } catch (e: Throwable) {
            emitter.tryOnError(e)
        }
    }
}
