/*
 * Wraps the goods and cart HTTP endpoints as Rx streams, and works out cart totals and checkout
 * payloads for the screens. Requests send form parameters built by getParams to a BaseUrl address,
 * apply the shared scheduler transformers, and emit only the payload of the BaseResponse wrapper.
 * getDetail and the three cart mutations show the loading indicator on subscribe and hide it in
 * doFinally, so it lasts as long as that subscription. calculateTotal and getCheckJson subscribe
 * internally and keep the Disposable in mDisposables. They report back through resultEvent or a
 * callback instead of returning a stream.
 */
package com.zenvenor.viewmodel

import androidx.lifecycle.MutableLiveData
import com.zenvenor.common_ui.helper.formatDecimal
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonData
import com.zenvenor.model.CommonModel
import com.zenvenor.model.GoodsData
import com.zenvenor.model.GoodsModel
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.applySchedulers
import com.ixretor.extend.BaseResponse
import com.ixretor.extend.JsonConvert
import com.ixretor.extend.jackson.JacksonConvert
import com.ixretor.okrx.RxSingleHelper
import com.ixretor.okrx.adapter.FlowableBody
import com.lzy.okgo.OkGo
import io.reactivex.Flowable
import io.reactivex.Single
import org.json.JSONArray
import org.json.JSONObject

/**
 * 商品ViewModel
 */
class GoodsViewModel : BaseViewModel() {

    /**
     * After each calculateTotal run this holds either an empty list, when nothing is checked, or
     * three strings in order: total, attach amount and number of checked rows.
     */
    val resultEvent = MutableLiveData<List<String>>()

    /**
     * 获取商品分类
     */
    fun getGoodsType(): Flowable<GoodsModel> {
        // Sends no parameters and unwraps it.data, so subscribers receive the GoodsModel itself.
        return OkGo.post<BaseResponse<GoodsModel>>(BaseUrl.goodsType)
            .converter(object : JsonConvert<BaseResponse<GoodsModel>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data }
    }

    /**
     * 获取商品列表
     */
    fun getGoodsList(page: Int, id: String = "", name: String = ""): Flowable<ArrayList<GoodsData>> {
        // The Kotlin arguments go out under the form keys page, goodstype and search. Only the
        // results list of the returned model reaches the caller.
        return OkGo.post<BaseResponse<GoodsModel>>(BaseUrl.goodsList)
            .params(getParams("page" to page, "goodstype" to id, "search" to name))
            .converter(object : JsonConvert<BaseResponse<GoodsModel>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data.results }
    }

    /**
     * 获取商品详情
     */
    fun getDetail(id: String): Flowable<CommonData> {
        // Parsed with JacksonConvert, unlike the goods list calls, which use JsonConvert.
        return OkGo.post<BaseResponse<CommonData>>(BaseUrl.goodsDetail)
            .params(getParams("id" to id))
            .converter(object : JacksonConvert<BaseResponse<CommonData>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }
            .map { it.data }
    }

    /**
     * 获取推荐商品列表
     */
    fun getRecommendList(userId: String): Flowable<ArrayList<CommonData>> {
        return OkGo.post<BaseResponse<ArrayList<CommonData>>>(BaseUrl.goodsRecommend)
            .params(getParams("userid" to userId))
            .converter(object : JacksonConvert<BaseResponse<ArrayList<CommonData>>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data }
    }

    /**
     * 获取购物车列表
     */
    fun getCarList(id: String): Flowable<ArrayList<CommonData>> {
        // The response model is CommonModel, but only its results list is emitted, matching the
        // recommend list's element type.
        return OkGo.post<BaseResponse<CommonModel>>(BaseUrl.carList)
            .params(getParams("userid" to id))
            .converter(object : JacksonConvert<BaseResponse<CommonModel>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data.results }
    }

    /**
     * 添加商品到购物车
     */
    fun addToCar(id: String, userId: String, num: Int): Single<String> {
        // Returns the raw response string unparsed, so the caller must interpret success or
        // failure itself.
        return RxSingleHelper.requestString(
            url = BaseUrl.addCar,
            params = getParams("goodsid" to id, "userid" to userId, "num" to num)
        )
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }
    }

    /**
     * 删除购物车商品
     */
    fun deleteCar(id: String, userId: String): Single<String> {
        return RxSingleHelper.requestString(
            url = BaseUrl.delCar,
            params = getParams("userid" to userId, "id" to id)
        )
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }
    }

    /**
     * 清空购物车
     */
    fun clearCar(userId: String): Single<String> {
        // Hits the same delCar address as deleteCar. The only difference is that no id is sent.
        return RxSingleHelper.requestString(
            url = BaseUrl.delCar,
            params = getParams("userid" to userId)
        )
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }
    }

    /**
     * 根据选择的商品，计算总价和总附加价
     */
    fun calculateTotal(items: ArrayList<CommonData>) {
        // The subscription goes into mDisposables and nothing is returned, so callers get the
        // result only through resultEvent. The rows are copied here, on the caller's thread, so a
        // list the screen reloads meanwhile is not read while it changes.
        mDisposables.add(
            Flowable.just(ArrayList(items))
                .map { data ->
                    val list = ArrayList<String>()
                    // If no row is checked the list stays empty, so observers get an empty list
                    // rather than zero amounts.
                    if (data.any { it.isChecked }) {
                        // Example: checked rows with price 10, num 2 and price 5.5, num 1 give
                        // total 10*2 + 5.5*1 = 25.5. The attach amount uses orgprice in the same
                        // way.
                        val result = data.filter { it.isChecked }
                        //结算金额
                        val total = result.fold(0.0) { t, e ->
                            t + e.price.toNotDouble() * e.num.toNotInt().toDouble()
                        }
                        //附加金额
                        val attach = result.fold(0.0) { t, e ->
                            t + e.orgprice.toNotDouble() * e.num.toNotInt().toDouble()
                        }
                        list.add(total.formatDecimal())
                        list.add(attach.formatDecimal())
                        list.add(result.size.toString())
                    }
                    list
                }
                .compose(applyFlowableSchedulers())
                .subscribe { resultEvent.value = it }
        )
    }

    /**
     * 获取购物车中选中的商品JSON
     */
    fun getCheckJson(items: ArrayList<CommonData>, onResult: (String) -> Unit) {
        // These checks run synchronously on the caller's thread before any stream is built. An
        // early return never calls onResult.
        if (items.none { it.isChecked }) {
            showToast("请选择要结算的商品！")
            return
        }
        val result = items.filter { it.isChecked }
        //判断是否有套餐
        if (result.none { it.specstype == "package" } &&
            result.fold(0) { t, e -> t + e.num.toNotInt() } < 6
        ) {
            // Example: three checked non-package rows with num 2, 2 and 1 add up to 5, below 6, so
            // checkout is blocked. Any checked row whose specstype is "package" skips the count
            // rule.
            showToast("非套餐类商品至少购满6件才可结算！")
            return
        }
        mDisposables.add(
            // copied on the caller's thread, as in calculateTotal
            Flowable.just(ArrayList(items))
                .map { rows ->
                    val array = JSONArray()
                    // Only goodsid and num of each checked row are sent, giving an array of
                    // objects such as {"goodsid": …, "num": …}.
                    for (data in rows.filter { it.isChecked }) {
                        val obj = JSONObject()
                        obj.put("goodsid", data.goodsid)
                        obj.put("num", data.num)
                        array.put(obj)
                    }
                    // The string reaches onResult only after applyFlowableSchedulers, on whatever
                    // thread that transformer delivers to.
                    array.toString()
                }
                .compose(applyFlowableSchedulers())
                .subscribe { onResult(it) }
        )
    }

}
