// Stand-in for RxPay (plain, not rebuilt): payment is not available here, so every request answers unpaid.
package com.cuieney.sdk.rxpay

import android.content.Context
import io.reactivex.Flowable

class RxPay(activity: Context) {
    fun requestWXpay(json: String): Flowable<Boolean> = Flowable.just(false)

    fun requestAlipay(orderInfo: String): Flowable<Boolean> = Flowable.just(false)
}
