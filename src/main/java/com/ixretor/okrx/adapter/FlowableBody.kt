package com.ixretor.okrx.adapter

import com.lzy.okgo.adapter.Call
import com.lzy.okgo.adapter.CallAdapter
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/**
 * Runs the call on subscription and emits the converted body once; a failed call is an error.
 */
class FlowableBody<T> : CallAdapter<T, Flowable<T>> {
    override fun adapt(call: Call<T>): Flowable<T> = Flowable.create({ emitter ->
        emitter.setCancellable { call.cancel() }
        try {
            emitter.onNext(call.execute())
            emitter.onComplete()
        } catch (e: Throwable) {
            emitter.tryOnError(e)
        }
    }, BackpressureStrategy.BUFFER)
}
