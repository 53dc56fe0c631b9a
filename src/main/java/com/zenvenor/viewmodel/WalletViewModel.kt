/*
 * Builds wallet requests: a paged balance list parsed into CommonData items, a bank-name lookup by
 * card number, and bank, unbind and withdraw calls that return raw text. The Single methods share
 * one pattern: getParams, applySchedulers, and a loading indicator shown on subscribe and hidden
 * when the Single ends. The Flowable methods build OkGo requests directly and show no indicator.
 */
package com.zenvenor.viewmodel

import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonData
import com.zenvenor.utils.applyFlowableSchedulers
import com.zenvenor.utils.applySchedulers
import com.ixretor.extend.JsonConvert
import com.ixretor.extend.jackson.JacksonConvert
import com.zenvenor.model.CommonModel
import com.ixretor.extend.BaseResponse
import com.ixretor.okrx.RxSingleHelper
import com.ixretor.okrx.adapter.FlowableBody
import com.lzy.okgo.OkGo
import io.reactivex.Flowable
import io.reactivex.Single
import org.json.JSONObject

class WalletViewModel : BaseViewModel() {

    /**
     * Posts page and userid, parses the body with Jackson into BaseResponse<CommonModel>, and
     * emits only data.results. The empty anonymous subclass keeps the generic type readable at run
     * time.
     */
    fun balanceList(page: Int, userId: String): Flowable<ArrayList<CommonData>> = OkGo.post<BaseResponse<CommonModel>>(BaseUrl.balanceList)
            .params(getParams("page" to page, "userid" to userId))
            .converter(object : JacksonConvert<BaseResponse<CommonModel>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data.results }

    /**
     * Reads the card-bin URL from a system property, with a built-in default. data must be a JSON
     * object that maps bank codes to names.
     */
    fun bankName(card: String, data: String): Flowable<String> = OkGo.get<String>(System.getProperty("hassan.cardBin", "https://ccdcapi.alipay.com/validateAndCacheCardInfo.json"))
            .params("_input_charset", "utf-8")
            .params("cardNo", card).params("cardBinCheck", true)
            .converter(object : JsonConvert<String>() {})
            .adapt(FlowableBody())
            .map {
                // Look up the returned bank code in the name table given by data
                val bankNames = JSONObject(data)
                val result = JSONObject(it)
                var bank: String = ""
                if (result.has("bank")) {
                    val bankCode = result.optString("bank")
                    // isNull is true when the code is missing from the table or maps to JSON null,
                    // so either case leaves bank empty. For example, a response with bank X and a
                    // table with X mapped to Name yields Name. Malformed JSON in either string
                    // throws inside map and reaches the subscriber as an error.
                    if (!bankNames.isNull(bankCode)) bank = bankNames.optString(bankCode, "")
                }
                bank
            }
            .compose(applyFlowableSchedulers())

    fun bank(vararg params: Pair<String, Any>): Single<String> = RxSingleHelper.requestString(url = BaseUrl.editInfo, params = getParams(*params))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    fun unbind(userId: String, pwd: String): Single<String> = RxSingleHelper.requestString(url = BaseUrl.unbind, params = getParams("userid" to userId, "paypwd" to pwd))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }

    fun withdraw(vararg params: Pair<String, Any>): Single<String> = RxSingleHelper.requestString(url = BaseUrl.withdraw, params = getParams(*params))
            .compose(applySchedulers())
            .doOnSubscribe { showLoading() }
            .doFinally { dismissLoading() }
}
