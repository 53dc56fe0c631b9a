/*
 * Provides RxJava helpers for Android screens: moving work to the IO pool and results to the main
 * thread, binding subscriptions to a LifecycleOwner through AutoDispose, and subscribing with
 * Kotlin lambdas. The usual order is a network Single or Flowable, then toMain or a compose
 * transformer, then bindLifeCycle, then one of the subscribeBy variants. The variants with a
 * BaseViewEvent read a String response as a JSON envelope keyed by "ret", "data" and "msg". They
 * also turn upstream errors into toasts by exception type before calling the caller's onError. No
 * state is shared between the functions.
 */
package com.zenvenor.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.zenvenor.common_ui.event.BaseViewEvent
import com.lzy.okgo.exception.HttpException
import com.lzy.okgo.exception.StorageException
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.CompletableSubscribeProxy
import com.uber.autodispose.FlowableSubscribeProxy
import com.uber.autodispose.SingleSubscribeProxy
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.Completable
import io.reactivex.CompletableTransformer
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Each of the four transformers does the same thing for its RxJava type: subscribeOn(io) runs the
 * subscription and upstream work on the IO pool, and observeOn delivers results on the Android
 * main thread.
 */
fun <T> applySchedulers(): SingleTransformer<T, T> {
    return SingleTransformer { upstream: Single<T> ->
        upstream.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

fun <T> applyObservableSchedulers(): ObservableTransformer<T, T> {
    return ObservableTransformer { upstream: Observable<T> ->
        upstream.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

fun <T> applyFlowableSchedulers(): FlowableTransformer<T, T> {
    return FlowableTransformer { upstream: Flowable<T> ->
        upstream.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

fun applyCompletableSchedulers(): CompletableTransformer {
    return CompletableTransformer { upstream: Completable ->
        upstream.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

/**
 * delay(time, unit) emits on RxJava's computation scheduler, so observeOn must come after it to
 * get back to the main thread. With this overload, errors pass through without the delay.
 */
fun <T> Single<T>.toMain(withDelay: Long = 0): Single<T> =
    subscribeOn(Schedulers.io())
        .delay(withDelay, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.toMain(withDelay: Long = 0): Observable<T> =
    subscribeOn(Schedulers.io())
        .delay(withDelay, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())

fun <T> Flowable<T>.toMain(withDelay: Long = 0): Flowable<T> =
    subscribeOn(Schedulers.io())
        .delay(withDelay, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())

/**
 * as() wraps the chain in an AutoDispose proxy that disposes it when the owner reaches ON_DESTROY.
 * The chain must then be subscribed through the proxy, which the overloads below provide.
 */
fun <T> Single<T>.bindLifeCycle(owner: LifecycleOwner): SingleSubscribeProxy<T> = this.`as`(
    AutoDispose.autoDisposable<T>(
        AndroidLifecycleScopeProvider.from(
            owner,
            Lifecycle.Event.ON_DESTROY
        )
    )
)

fun <T> Flowable<T>.bindLifeCycle(owner: LifecycleOwner): FlowableSubscribeProxy<T> = this.`as`(
    AutoDispose.autoDisposable<T>(
        AndroidLifecycleScopeProvider.from(
            owner,
            Lifecycle.Event.ON_DESTROY
        )
    )
)

/**
 * Completable has no item type, so the scope is created with Any.
 */
fun Completable.bindLifeCycle(owner: LifecycleOwner): CompletableSubscribeProxy = this.`as`(
    AutoDispose.autoDisposable<Any>(
        AndroidLifecycleScopeProvider.from(
            owner,
            Lifecycle.Event.ON_DESTROY
        )
    )
)

/**
 * The proxy's subscribe takes RxJava Consumer and Action, so the lambdas are wrapped. Because an
 * error consumer is always passed, errors go to onError, or to the empty default, and not to
 * RxJava's global error handler.
 */
fun <T> SingleSubscribeProxy<T>.subscribeBy(
    onSuccess: (t: T) -> Unit = {},
    onError: (e: Throwable) -> Unit = {}
): Disposable = subscribe(Consumer {
    onSuccess(it)
}, Consumer {
    onError(it)
})

/**
 * The Kotlin parameters are ordered onNext, onComplete, onError, but subscribe takes onNext,
 * onError, onComplete, so positional callers must follow this function's order.
 */
fun <T> FlowableSubscribeProxy<T>.subscribeBy(
    onNext: (t: T) -> Unit = {},
    onComplete: () -> Unit = {},
    onError: (e: Throwable) -> Unit = {}
): Disposable = subscribe(Consumer {
    onNext(it)
}, Consumer {
    onError(it)
}, Action {
    onComplete()
})

/**
 * Uses rxkotlin's subscribeBy on a plain Single, so the subscription is not tied to a lifecycle. A
 * non-String value, or a null event, goes straight to onSuccess. There is no onFinally, and a ret
 * other than "1" only shows a toast, calling neither callback. Errors become toasts by type, with
 * UnknownHost and Connect sharing one message. A null event skips only the toast; onError still
 * runs.
 */
fun <T : Any> Single<T>.subscribeByNoError(
    event: BaseViewEvent? = null,
    onSuccess: (t: T) -> Unit = {},
    onError: (e: Throwable) -> Unit = {}
): Disposable = subscribeBy(
    onSuccess = {
        if (it !is String || event == null)
            onSuccess(it)
        else {
            // String responses are a JSON envelope: ret == "1" passes "data" on, anything else shows "msg".
            // Text that is not a JSON object takes the error path.
            val json = try { JSONObject(it) } catch (e: JSONException) {
                event.showToast("网络数据请求失败！"); onError(e); return@subscribeBy
            }
            val ret = json.optString("ret", "")
            if (ret == "1") {
                // For example, {"ret":"1","data":null} and {"ret":"1","data":""} both give "{}". A
                // nested object reaches onSuccess as its JSON text.
                val data = if (json.isNull("data") || json.optString("data").isEmpty()) {
                    "{}"
                } else {
                    json.optString("data", "{}")
                }
                // The cast is unchecked and relies on this branch running only when the upstream
                // value was a String.
                onSuccess(data as T)
            } else {
                // The fixed fallback text is shown when msg is missing, null or empty. For
                // example, {"ret":"0"} toasts the fallback.
                val msg = if (json.isNull("msg") || json.optString("msg").isEmpty()) {
                    "网络数据请求失败，请联系管理员！"
                } else {
                    json.optString("msg", "网络数据请求失败，请联系管理员！")
                }
                event.showToast(msg)
            }
        }
    },
    onError = {
        when (it) {
            is UnknownHostException -> event?.showToast("网络连接失败，请连接网络！")
            is ConnectException -> event?.showToast("网络连接失败，请连接网络！")
            is SocketTimeoutException -> event?.showToast("网络请求超时！")
            is HttpException -> event?.showToast("服务器发生未知错误！")
            is StorageException -> event?.showToast("SD卡不存在或没有权限！")
            else -> event?.showToast("网络数据请求失败！")
        }
        onError(it)
    }
)

/**
 * Every success value reaches onSuccess unchanged, with no JSON parsing, and onFinally follows. An
 * error is toasted by type, then onError and then onFinally run. If the proxy's scope disposes the
 * subscription first, neither path runs, so onFinally is skipped.
 */
fun <T> SingleSubscribeProxy<T>.subscribeByNoSuccess(
    event: BaseViewEvent? = null,
    onSuccess: (t: T) -> Unit = {},
    onError: (e: Throwable) -> Unit = {},
    onFinally: () -> Unit = {}
): Disposable {
    return subscribeBy(
        onSuccess = {
            if (it !is String || event == null) {
                onSuccess(it)
                onFinally()
            } else {
                onSuccess(it)
                onFinally()
            }
        },
        onError = {
            when (it) {
                is UnknownHostException -> event?.showToast("网络连接失败，请连接网络！")
                is ConnectException -> event?.showToast("网络连接失败，请连接网络！")
                is SocketTimeoutException -> event?.showToast("网络请求超时！")
                is HttpException -> event?.showToast("服务器发生未知错误！")
                is StorageException -> event?.showToast("SD卡不存在或没有权限！")
                else -> event?.showToast("网络数据请求失败！")
            }
            onError(it)
            onFinally()
        }
    )
}

/**
 * Handles the envelope like the Single version but on a lifecycle proxy, with onFinally after
 * every outcome: a non-String value, ret "1", any other ret, a parse failure, or an upstream
 * error.
 */
fun <T> SingleSubscribeProxy<T>.subscribeByNoError(
    event: BaseViewEvent? = null,
    onSuccess: (t: T) -> Unit = {},
    onError: (e: Throwable) -> Unit = {},
    onFinally: () -> Unit = {}
): Disposable {
    return subscribeBy(
        onSuccess = {
            if (it !is String || event == null) {
                onSuccess(it)
                onFinally()
            } else {
                // Text that is not a JSON object takes the error path, onFinally included.
                val json = try { JSONObject(it) } catch (e: JSONException) {
                    event.showToast("网络数据请求失败！"); onError(e); onFinally(); return@subscribeBy
                }
                // ret is compared as text: a JSON number 1 also reads as "1", and a missing ret
                // reads as "", which counts as failure.
                val ret = json.optString("ret", "")
                if (ret == "1") {
                    val data = if (json.isNull("data") || json.optString("data").isEmpty()) {
                        "{}"
                    } else {
                        json.optString("data", "{}")
                    }
                    onSuccess(data as T)
                } else {
                    val msg = if (json.isNull("msg") || json.optString("msg").isEmpty()) {
                        "网络数据请求失败，请联系管理员！"
                    } else {
                        json.optString("msg", "网络数据请求失败，请联系管理员！")
                    }
                    event.showToast(msg)
                }
                // Placed after both ret branches, so onFinally follows either onSuccess or the msg
                // toast, exactly once.
                onFinally()
            }
        },
        onError = {
            when (it) {
                is UnknownHostException -> event?.showToast("网络连接失败，请连接网络！")
                is ConnectException -> event?.showToast("网络连接失败，请连接网络！")
                is SocketTimeoutException -> event?.showToast("网络请求超时！")
                is HttpException -> event?.showToast("服务器发生未知错误！")
                is StorageException -> event?.showToast("SD卡不存在或没有权限！")
                else -> event?.showToast("网络数据请求失败！")
            }
            onError(it)
            onFinally()
        }
    )
}

@JvmName("subscribeByNoErrorOf") fun <T> subscribeByNoError(single: SingleSubscribeProxy<T>, event: BaseViewEvent? = null, onSuccess: (t: T) -> Unit = {}) =
    single.subscribeByNoError(event, onSuccess)

/**
 * Behaves like the proxy subscribeByNoError, with one extra callback for a specific failure code
 * in the envelope.
 */
fun <T> SingleSubscribeProxy<T>.subscribeByNoErrorWithException(
    event: BaseViewEvent? = null,
    onSuccess: (t: T) -> Unit = {},
    onError: (e: Throwable) -> Unit = {},
    onException: (msg:String) -> Unit = {},
    onFinally: () -> Unit = {}
): Disposable {
    return subscribeBy(
        onSuccess = {
            if (it !is String || event == null) {
                onSuccess(it)
                onFinally()
            } else {
                val json = try { JSONObject(it) } catch (e: JSONException) {
                    // A body that is not a JSON object shows the generic toast and ends through
                    // onError and onFinally. onException is not called here.
                    event.showToast("网络数据请求失败！"); onError(e); onFinally(); return@subscribeBy
                }
                val ret = json.optString("ret", "")

                if (ret == "1") {
                    val data = if (json.isNull("data") || json.optString("data").isEmpty()) {
                        "{}"
                    } else {
                        json.optString("data", "{}")
                    }
                    onSuccess(data as T)
                } else {
                    val msg = if (json.isNull("msg") || json.optString("msg").isEmpty()) {
                        "网络数据请求失败，请联系管理员！"
                    } else {
                        json.optString("msg", "网络数据请求失败，请联系管理员！")
                    }
                    event.showToast(msg)
                    // Among failure codes, only "-1" triggers onException, after the toast, and it
                    // receives the ret text itself. For example, {"ret":"-1","msg":"x"} toasts
                    // "x", calls onException("-1"), then onFinally. Other codes only show the
                    // toast.
                    if (ret == "-1"){
                        onException(ret)
                    }
                }
                onFinally()
            }
        },
        onError = {
            when (it) {
                is UnknownHostException -> event?.showToast("网络连接失败，请连接网络！")
                is ConnectException -> event?.showToast("网络连接失败，请连接网络！")
                is SocketTimeoutException -> event?.showToast("网络请求超时！")
                is HttpException -> event?.showToast("服务器发生未知错误！")
                is StorageException -> event?.showToast("SD卡不存在或没有权限！")
                else -> event?.showToast("网络数据请求失败！")
            }
            onError(it)
            onFinally()
        }
    )
}

/**
 * Works on a plain Flowable, so the caller must keep and dispose the returned Disposable. Each
 * item goes to onSuccess. onFinally runs once, either on completion or after onError, and not on
 * disposal.
 */
fun <T : Any> Flowable<T>.subscribeByFinally(
    event: BaseViewEvent? = null,
    onSuccess: (t: T) -> Unit = {},
    onFinally: () -> Unit = {},
    onError: (e: Throwable) -> Unit = {}
): Disposable {
    return subscribeBy(
        onNext = {
            onSuccess(it)
        },
        onComplete = {
            onFinally()
        },
        onError = {
            when (it) {
                is UnknownHostException -> event?.showToast("网络连接失败，请连接网络！")
                is ConnectException -> event?.showToast("网络连接失败，请连接网络！")
                is SocketTimeoutException -> event?.showToast("网络请求超时！")
                is HttpException -> event?.showToast("服务器发生未知错误！")
                is StorageException -> event?.showToast("SD卡不存在或没有权限！")
                else -> event?.showToast("网络数据请求失败！")
            }
            onError(it)
            onFinally()
        }
    )
}

/**
 * Works on a proxy from bindLifeCycle. When the scope disposes the stream, for example at
 * ON_DESTROY, neither onComplete nor onError fires, so onFinally is not called.
 */
fun <T> FlowableSubscribeProxy<T>.subscribeByFinally(
    event: BaseViewEvent? = null,
    onSuccess: (t: T) -> Unit = {},
    onFinally: () -> Unit = {},
    onError: (e: Throwable) -> Unit = {}
): Disposable {
    return this.subscribeBy(
        onNext = {
            onSuccess(it)
        },
        onComplete = {
            onFinally()
        },
        onError = {
            when (it) {
                is UnknownHostException -> event?.showToast("网络连接失败，请连接网络！")
                is ConnectException -> event?.showToast("网络连接失败，请连接网络！")
                is SocketTimeoutException -> event?.showToast("网络请求超时！")
                is HttpException -> event?.showToast("服务器发生未知错误！")
                is StorageException -> event?.showToast("SD卡不存在或没有权限！")
                else -> event?.showToast("网络数据请求失败！")
            }
            onError(it)
            onFinally()
        }
    )
}
/**
 * This is a Java-facing wrapper with its own JVM name. Only event and onSuccess are passed, so
 * onFinally and onError use their empty defaults.
 */
@JvmName("subscribeByFinallyOf") fun <T> subscribeByFinally(flowable: FlowableSubscribeProxy<T>, event: BaseViewEvent? = null, onSuccess: (t: T) -> Unit = {}) =
    flowable.subscribeByFinally(event, onSuccess)
