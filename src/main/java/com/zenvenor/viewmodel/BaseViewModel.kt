/*
 * Builds signed request parameters and runs network calls for view models, tying each subscription
 * to the owner's lifecycle. Caller pairs or map entries become a JSON string, which is hashed with
 * a timestamp, the platform and the shared version into a signature. Request and requestModel send
 * those parameters, and each subscription joins one CompositeDisposable that onDestroy clears.
 */
package com.zenvenor.viewmodel

import androidx.lifecycle.LifecycleOwner
import com.zenvenor.common_ui.event.BaseViewEvent
import com.zenvenor.utils.MD5
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.applySchedulers
import com.zenvenor.utils.subscribeByFinally
import com.zenvenor.utils.subscribeByNoError
import com.ixretor.extend.BaseResponse
import com.ixretor.extend.jackson.JacksonConvert
import com.ixretor.okrx.RxSingleHelper
import com.ixretor.okrx.adapter.FlowableBody
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.utils.OkLogger
import io.reactivex.disposables.CompositeDisposable
import java.io.Serializable
import org.json.JSONObject

open class BaseViewModel : BaseViewEvent() {

    companion object {
        /**
         * Shared by every instance; set it before building requests, since each getParams reads it
         * for both the signature and the "v" parameter.
         */
        var mVersion: String = ""
    }

    /**
     * Created on the first request and cleared, not disposed, in onDestroy.
     */
    protected val mDisposables by lazy { CompositeDisposable() }

    protected fun getParams(vararg params: Pair<String, Any>): HttpParams {
        val json = JSONObject()
        params.forEach {
            json.put(it.first, it.second)
        }
        // The exact string sent as "data" is the one hashed, so the server can check the signature
        // against what it receives; a repeated key keeps its last value.
        val paramsStr = json.toString()
        // One timestamp feeds both the signature and the "timestamp" field, so the two always
        // match.
        val ts = System.currentTimeMillis()
        // signature source: fixed-order fields wrapped in the salt on both ends
        val sign =
            "cs_coretimestamp${ts}platandroidv${mVersion}data$paramsStr" + "cs_core"
        OkLogger.i("[params]", paramsStr)
        val httpParams = HttpParams()
        httpParams.put("data", paramsStr)
        httpParams.put("plat", "android")
        httpParams.put("sign", MD5.md5(sign))
        httpParams.put("timestamp", ts)
        httpParams.put("v", mVersion)
        return httpParams
    }

    /**
     * Same signing as the vararg overload; any change to the format must be made in both.
     */
    protected fun getParams(params: Map<String, Any>): HttpParams {
        val json = JSONObject()
        params.entries.forEach {
            json.put(it.key, it.value)
        }
        val paramsStr = json.toString()
        val ts = System.currentTimeMillis()
        // signature source: fixed-order fields wrapped in the salt on both ends
        val sign =
            "cs_coretimestamp${ts}platandroidv${mVersion}data$paramsStr" + "cs_core"
        OkLogger.i("[params]", paramsStr)
        val httpParams = HttpParams()
        httpParams.put("data", paramsStr)
        httpParams.put("plat", "android")
        httpParams.put("sign", MD5.md5(sign))
        httpParams.put("timestamp", ts)
        httpParams.put("v", mVersion)
        return httpParams
    }

    fun request(
        requestUrl: String,
        params: Array<Pair<String, Any>>,
        onResult: (String) -> Unit = {}
    ) {
        // doFinally hides the loader on success, error or disposal, pairing with the show in
        // doOnSubscribe.
        mDisposables.add(RxSingleHelper.requestString(url = requestUrl, params = getParams(*params))
            .compose(applySchedulers())
            .doOnSubscribe {
                showLoading()
            }
            .doFinally {
                dismissLoading()
            }
            .subscribeByNoError(this, { onResult(it) })
        )
    }

    protected inline fun <reified T : Serializable> requestModel(
        requestUrl: String,
        params: Array<Pair<String, Any>>,
        crossinline onSuccess: (T) -> Unit = {},
        crossinline onFinally: () -> Unit = {}
    ) {
        // The empty anonymous converter subclass keeps BaseResponse<T> in its generic superclass,
        // which is why T is reified and the function inline.
        mDisposables.add(OkGo.post<BaseResponse<T>>(requestUrl)
            .params(getParams(*params))
            .converter(object : JacksonConvert<BaseResponse<T>>() {
            })
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map {
                it.data
            }
            .subscribeByFinally(this,onSuccess = { onSuccess(it) },
                onFinally = { onFinally() }
            )
        )
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // clear disposes pending calls but leaves the container usable.
        mDisposables.clear()
    }
}
