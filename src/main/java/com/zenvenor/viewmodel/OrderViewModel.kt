/*
 * Wraps order, shop, invite, sales, payment and parcel-tracking requests as RxJava streams that
 * share one set of scheduler transformers. Requests go out through OkGo with a Jackson converter,
 * or through the request helper when the raw response string is wanted. Two styles coexist.
 * orderList and inviteList subscribe themselves, report through callbacks and keep their
 * subscription in mDisposables. The other methods return a Flowable or Single that the caller
 * subscribes to and disposes. Most requests call showLoading on subscribe and dismissLoading when
 * they end.
 */
package com.zenvenor.viewmodel

import com.zenvenor.common_ui.helper.TimeHelper
import com.zenvenor.common_ui.helper.getTimeString
import com.zenvenor.common_ui.helper.isBefore
import com.zenvenor.common_ui.helper.toFormat
import com.zenvenor.common_ui.helper.toNotLong
import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonData
import com.zenvenor.model.ExpressData
import com.zenvenor.model.OrderData
import com.zenvenor.model.OrderModel
import com.zenvenor.model.ShareModel
import com.zenvenor.utils.applyCompletableSchedulers
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.applySchedulers
import com.zenvenor.utils.subscribeByFinally
import com.ixretor.extend.BaseResponse
import com.ixretor.extend.jackson.JacksonConvert
import com.ixretor.okrx.RxSingleHelper
import com.ixretor.okrx.adapter.FlowableBody
import com.lzy.okgo.OkGo
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import java.util.concurrent.TimeUnit

class OrderViewModel : BaseViewModel() {
    /**
     * The anonymous JacksonConvert subclass keeps the full generic response type for
     * deserialization. Only data.results reaches onSuccess. Because the subscription is added to
     * mDisposables, cancelRequest stops it.
     */
    @Suppress("UNCHECKED_CAST")
    fun orderList(
        page: Int, state: String, userId: String,
        onSuccess: (ArrayList<OrderData>) -> Unit = {},
        onFinally: () -> Unit = {}
    ) = mDisposables.add(OkGo.post<BaseResponse<OrderModel>>(BaseUrl.orderList).params(
        getParams("page" to page, "state" to state, "userid" to userId)
    ).converter(object : JacksonConvert<BaseResponse<OrderModel>>() {}).adapt(FlowableBody())
        .compose(applyFlowableSchedulers()).map { it.data.results }
        .subscribeByFinally(this, onSuccess, onFinally))

    /**
     * Emits count + 1 values, from 0 up to count, one per second, with the first emitted at once.
     * With the default of 180 that is 181 ticks covering 180 seconds.
     */
    fun countDown(count: Long = 180): Flowable<Long> =
        Flowable.intervalRange(0, count + 1, 0, 1, TimeUnit.SECONDS)
            .compose(applyFlowableSchedulers())

    /**
     * This only reaches subscriptions that were added to mDisposables, which here means orderList
     * and inviteList. Streams returned to callers, and the timer from delay, are not affected.
     */
    fun cancelRequest() = mDisposables.clear()

    /**
     * doFinally runs on completion, error or cancellation, so the loading indicator is dismissed
     * in every case. Only the data payload is passed on.
     */
    fun orderDetail(orderId: String, userId: String): Flowable<OrderModel> =
        OkGo.post<BaseResponse<OrderModel>>(BaseUrl.orderInfo)
            .params(getParams("id" to orderId, "userid" to userId))
            .converter(object : JacksonConvert<BaseResponse<OrderModel>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers<BaseResponse<OrderModel>>())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }
            .map { it.data }

    /**
     * The caller supplies the endpoint, so one method serves several order actions that take the
     * same userid and id parameters. Parsing the returned string is left to the caller.
     */
    fun orderHandle(url: String, orderId: String, userId: String): Single<String> =
        RxSingleHelper.requestString(
            url = url, params = getParams("userid" to userId, "id" to orderId)
        )
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    fun payOption(num: String, type: String, pwd: String = ""): Single<String> =
        RxSingleHelper.requestString(
            url = BaseUrl.prePay, params = getParams("orderno" to num, "payment" to type, "paypwd" to pwd)
        )
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    /**
     * The Disposable from subscribe is returned but not stored. The caller must dispose it to stop
     * onResult from firing.
     */
    fun delay(time: Long = 300, onResult: () -> Unit) =
        Completable.timer(time, TimeUnit.MILLISECONDS)
            .compose(applyCompletableSchedulers())
            .subscribe { onResult() }

    /**
     * Unlike orderDetail, this request shows no loading indicator.
     */
    fun shopList(page: Int, userId: String): Flowable<OrderModel> =
        OkGo.post<BaseResponse<OrderModel>>(BaseUrl.shopList)
            .params(getParams("page" to page, "userid" to userId))
            .converter(object : JacksonConvert<BaseResponse<OrderModel>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers<BaseResponse<OrderModel>>())
            .map { it.data }

    fun userInfo(userId: String): Single<String> =
        RxSingleHelper.requestString(
            url = BaseUrl.getUserInfo, params = getParams("userid" to userId)
        )
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    /**
     * Follows the orderList pattern, but hands the whole data object to onSuccess.
     */
    @Suppress("UNCHECKED_CAST")
    fun inviteList(
        state: String, userId: String,
        onSuccess: (ShareModel) -> Unit = {},
        onFinally: () -> Unit = {}
    ) = mDisposables.add(OkGo.post<BaseResponse<ShareModel>>(BaseUrl.inviteList)
        .params(getParams("state" to state, "userid" to userId))
        .converter(object : JacksonConvert<BaseResponse<ShareModel>>() {}).adapt(FlowableBody())
        .compose(applyFlowableSchedulers()).map { it.data }
        .subscribeByFinally(this, onSuccess, onFinally))

    fun inviteAgree(id: String): Single<String> =
        RxSingleHelper.requestString(
            url = BaseUrl.editState, params = getParams("id" to id)
        )
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    /**
     * Shows no loading indicator, unlike the other string requests.
     */
    fun sale(userId: String): Single<String> =
        RxSingleHelper.requestString(
            url = BaseUrl.saleInfo, params = getParams("userid" to userId)
        )
            .compose(applySchedulers())

    // One entry per month from the given start time until the first day of the current month, newest first
    fun historyList(time: String): Flowable<ArrayList<CommonData>> =
        Flowable.just(time).map {
            ArrayList<CommonData>().apply {
                // An empty time string yields an empty list.
                if (it.isNotEmpty()) {
                    var month = getTimeString(it.toNotLong(), "yyyy-MM-dd")
                    val currentMonthStart = TimeHelper.getInstance().dayOfMonthFirst
                    // If the start month is not before the first day of the current month, the
                    // loop never runs and the list stays empty.
                    while (month.isBefore(currentMonthStart)) {
                        // Each entry holds the year with a 年 suffix, the month with a 月 suffix,
                        // and a yyyy-MM key.
                        add(
                            CommonData(
                                TimeHelper.getInstance().getYearOfDate(month) + "年",
                                TimeHelper.getInstance().getMonthOfDate(month) + "月",
                                month.toFormat("yyyy-MM-dd", "yyyy-MM")
                            )
                        )
                        // Advancing one month per pass is what lets the loop end. For example, a
                        // start three months before the current month start adds three entries.
                        month = TimeHelper.getInstance().getAfterMonth(month, 1)
                    }
                    // Entries are built oldest first, so reversing them gives the newest-first
                    // order.
                    reverse()
                }
            }
        }.compose(applyFlowableSchedulers())

    fun historyDetail(date: String, userId: String): Single<String> =
        RxSingleHelper.requestString(
            url = BaseUrl.monthSale, params = getParams("userid" to userId, "date" to date)
        )
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    /**
     * The show flag guards both showLoading and dismissLoading, so the indicator is never
     * dismissed without having been shown.
     */
    fun expressList(num: String, show: Boolean = true): Flowable<ArrayList<ExpressData>> =
        OkGo.post<BaseResponse<ArrayList<ExpressData>>>(BaseUrl.express)
            .params(getParams("expressno" to num))
            .converter(object : JacksonConvert<BaseResponse<ArrayList<ExpressData>>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers<BaseResponse<ArrayList<ExpressData>>>())
            .doOnSubscribe { if (show) showLoading() }
            .doFinally { if (show) dismissLoading() }
            .map { it.data }
}
