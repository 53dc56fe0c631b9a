/*
 * Sends account-setting requests to BaseUrl endpoints (identity, pay password reset, password,
 * phone, profile, verification code) and returns the raw response text as a Single. Each request
 * passes its pairs through the inherited getParams, applies applySchedulers, and ties the
 * inherited loading indicator to the subscription. countDown is a separate timer stream that shows
 * no loading indicator.
 */
package com.zenvenor.viewmodel

import com.zenvenor.model.BaseUrl
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.applySchedulers
import com.ixretor.okrx.RxSingleHelper
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

class SettingViewModel : BaseViewModel() {

    /**
     * Pairs are spread back into getParams unchanged, so keys and value types are the caller's.
     * doFinally runs on success, error or dispose, so the indicator never stays up after a failed
     * or cancelled request.
     */
    fun identity(vararg params: Pair<String, Any>): Single<String> = RxSingleHelper.requestString(url = BaseUrl.identity, params = getParams(*params))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    fun resetPay(vararg params: Pair<String, Any>): Single<String> = RxSingleHelper.requestString(url = BaseUrl.resetPayPwd, params = getParams(*params))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    fun editPwd(vararg params: Pair<String, Any>): Single<String> = RxSingleHelper.requestString(url = BaseUrl.editPwd, params = getParams(*params))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    fun editPhone(vararg params: Pair<String, Any>): Single<String> = RxSingleHelper.requestString(url = BaseUrl.editPhone, params = getParams(*params))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    fun editInfo(vararg params: Pair<String, Any>): Single<String> = RxSingleHelper.requestString(url = BaseUrl.editInfo, params = getParams(*params))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    /**
     * Unlike the vararg methods, this one fixes the two keys as phone and type.
     */
    fun getCode(phone: String, type: String): Single<String> = RxSingleHelper.requestString(url = BaseUrl.getCode, params = getParams("phone" to phone, "type" to type))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    /**
     * Emits 0 through count, one value per second, the first at once. The range length of count +
     * 1 makes the last value equal count: the default of 180 gives 181 values, the last at 180
     * seconds.
     */
    fun countDown(count: Long = 180): Flowable<Long> = Flowable.intervalRange(0, count + 1, 0, 1, TimeUnit.SECONDS).compose(applyFlowableSchedulers())
}
