/*
 * Exposes the address and order data calls as RxJava streams: the area list from a bundled JSON
 * asset, the paged address list, adding, editing and deleting addresses, the express fee, the cart
 * total and order creation. Network calls build their parameters with getParams and then apply a
 * shared scheduler transformer. The asset read and the add, edit, delete and submit calls call
 * showLoading on subscribe and dismissLoading in doFinally, so the two are paired for each
 * subscription. Nothing runs until the caller subscribes, except calculateTotal, which subscribes
 * itself.
 */
package com.zenvenor.viewmodel

import android.content.Context
import com.zenvenor.common_ui.helper.getJsonFromAssets
import com.zenvenor.common_ui.helper.toNotDouble
import com.zenvenor.common_ui.helper.toNotInt
import com.zenvenor.model.AreaData
import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonData
import com.zenvenor.model.CommonModel
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.applySchedulers
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixretor.extend.BaseResponse
import com.ixretor.extend.jackson.JacksonConvert
import com.ixretor.okrx.RxSingleHelper
import com.ixretor.okrx.adapter.FlowableBody
import com.lzy.okgo.OkGo
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class AdressViewModel : BaseViewModel() {


    /**
     * Parses the assets file on the io scheduler and delivers the result on the main thread. The
     * emitted file name is not used, because the map reads the asset by the same literal name.
     */
    fun getAreaList(context: Context): Flowable<ArrayList<AreaData>> {

        return Flowable.just("province_data.json").subscribeOn(Schedulers.io()).map {
                val json = context.getJsonFromAssets("province_data.json")
                // An empty asset gives an empty list instead of passing empty text to Gson.
                if (json.isEmpty()) {
                    return@map ArrayList<AreaData>()
                } else {
                    return@map Gson().fromJson(json,object : TypeToken<List<AreaData>>() {}.type)

                }
            }.observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading()
            }
            .doFinally {
                dismissLoading()
            }

    }

    /**
     * Posts the page number and the user id, then unwraps the paged results. Unlike the calls that
     * change data, this one shows no loading indicator.
     */
    fun getList(page: Int,id: String): Flowable<ArrayList<CommonData>> {
        return OkGo.post<BaseResponse<CommonModel>>(BaseUrl.addressList)
                .params(getParams(
                        "page" to page,
                        "userid" to id))
                .converter(object : JacksonConvert<BaseResponse<CommonModel>>() {})
                .adapt(FlowableBody())
                .compose(applyFlowableSchedulers())
                .map {
                    return@map it.data.results
                }
    }

    /**
     * Passes the caller's key/value pairs straight to getParams, so the caller chooses the field
     * names. editArea and submitOrder work the same way against their own URLs.
     */
    fun addArea(vararg params: Pair<String, Any>): Single<String> {
        return RxSingleHelper.requestString(
            url = BaseUrl.addAddress,
            params = getParams(*params)
        ).compose(applySchedulers())
        .doOnSubscribe {
                showLoading()
            }
            .doFinally {
                dismissLoading()
            }
    }

    fun editArea(vararg params: Pair<String, Any>): Single<String> {
        return RxSingleHelper.requestString(
            url = BaseUrl.updateAddress,
            params = getParams(*params)
        ).compose(applySchedulers())
            .doOnSubscribe {
                showLoading()
            }
            .doFinally {
                dismissLoading()
            }
    }

    fun delArea(id: String): Single<String> {
        return RxSingleHelper.requestString(
            url = BaseUrl.delAddress,
            params = getParams(
                "id" to id
            )
        ).compose(applySchedulers())
            .doOnSubscribe {
                showLoading()
            }
            .doFinally {
                dismissLoading()
            }
    }

    /**
     * goodlist is sent as an already serialized JSON string, and no loading indicator is shown for
     * this request.
     */
    fun expressFee(userId: String,adressId: String,json: String): Single<String> {
        return RxSingleHelper.requestString(
            url = BaseUrl.expressFee,
            params = getParams("userid" to userId,"addressid" to adressId,"goodlist" to json)
        ).compose(applySchedulers())
    }


    /**
     * Sums price times quantity over all items and reports the total as a string through onResult.
     * The subscription is kept in mDisposables.
     */
    fun calculateTotal(items: ArrayList<Any>, onResult: (String) -> Unit) {

        mDisposables.add(Flowable.just(items)
            .map {
                var total=0.00
                for (data in it) {
                    // Every item must be a CommonData, or the cast throws inside the stream. For
                    // example, price 2.5 with num 3 adds 7.5, and an empty list gives "0.0".
                    val commonData = data as CommonData
                    val price = commonData.price.toNotDouble()
                    val num = commonData.num.toNotInt().toDouble()
                    total += (price * num)
                }
                return@map total.toString()
            }
            .compose(applyFlowableSchedulers())
            .subscribe { onResult(it) })
    }

    fun submitOrder(vararg params: Pair<String, Any>): Single<String> {
        return RxSingleHelper.requestString(
            url = BaseUrl.createOrder,
            params = getParams(*params)
        ).compose(applySchedulers())
            .doOnSubscribe {
                showLoading()
            }
            .doFinally {
                dismissLoading()
            }
    }


}
