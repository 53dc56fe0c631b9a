package com.ixretor.okrx.adapter

import com.lzy.okgo.adapter.Call
import com.lzy.okgo.adapter.CallAdapter
import io.reactivex.Observable

/**
 * Runs the call on subscription and emits the converted body once; a failed call is an error.
 */
class ObservableBody<T> : CallAdapter<T, Observable<T>> {
    override fun adapt(call: Call<T>): Observable<T> = Observable.create { emitter ->
        emitter.setCancellable { call.cancel() }
        try {
            emitter.onNext(call.execute())
            emitter.onComplete()
        } catch (e: Throwable) {
            emitter.tryOnError(e)
        }
    }
}
