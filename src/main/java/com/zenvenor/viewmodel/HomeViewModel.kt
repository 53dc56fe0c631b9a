/*
 * Builds the home screen's network calls. The banner, hot-goods and recommended-goods lists are
 * each fetched with an OkGo POST, and Jackson converts each body into a BaseResponse wrapper. That
 * wrapper is adapted to a Flowable, given the shared scheduler transformer and unwrapped to its
 * data list. Adding goods to the cart goes through RxSingleHelper.requestString instead, and shows
 * the inherited loading indicator from subscription until the stream ends. Each converter is an
 * anonymous subclass so that its full generic type can be read at runtime.
 */
package com.zenvenor.viewmodel

import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonData
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.applySchedulers
import com.ixretor.extend.BaseResponse
import com.ixretor.extend.jackson.JacksonConvert
import com.ixretor.okrx.RxSingleHelper
import com.ixretor.okrx.adapter.FlowableBody
import com.lzy.okgo.OkGo

/**
 * Extends NoticeViewModel, so a home screen using it can also page through notices with
 * getNoticeList. Only addToCar toggles the loading indicator, and the three list fetches run
 * without it.
 */
class HomeViewModel : NoticeViewModel() {
    /**
     * 获取轮播图
     */
    fun banner() = OkGo.post<BaseResponse<ArrayList<CommonData>>>(BaseUrl.banner)//请求方式和请求url
            .converter(object : JacksonConvert<BaseResponse<ArrayList<CommonData>>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data }

    /**
     * 获取热销商品
     */
    fun getHotList() = OkGo.post<BaseResponse<ArrayList<CommonData>>>(BaseUrl.goodsHot)//请求方式和请求url
            .converter(object : JacksonConvert<BaseResponse<ArrayList<CommonData>>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data }

    /**
     * 获取推荐商品
     */
    fun getRecommendList(userId: String) = OkGo.post<BaseResponse<ArrayList<CommonData>>>(BaseUrl.goodsRecommend)//请求方式和请求url
            .apply {
                // An empty userId adds no userid parameter, so getRecommendList("") posts the
                // recommend request without it.
                if (userId.isNotEmpty()) {
                    // The apply block returns the same request object, so the converter below is
                    // attached whether or not this parameter was added.
                    params(getParams(
                            "userid" to userId))
                }
            }
            .converter(object : JacksonConvert<BaseResponse<ArrayList<CommonData>>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data }

    /**
     * 商品加入购物车
     */
    fun addToCar(id: String, userId: String, num: Int) =
            RxSingleHelper.requestString(url = BaseUrl.addCar,
                    params = getParams(
                            "goodsid" to id,
                            "userid" to userId,
                            "num" to num
                    ))
                    .compose(applySchedulers())
                    .doOnSubscribe { showLoading() }
                    .doFinally { dismissLoading() }
}
