/*
 * Fetches one page of notices with an OkGo POST that carries the page number. It converts the body
 * with Jackson into BaseResponse<CommonModel>, adapts it to a Flowable on the shared schedulers,
 * and emits only the list inside data.
 */
package com.zenvenor.viewmodel

import com.zenvenor.model.BaseUrl
import com.zenvenor.model.CommonModel
import com.zenvenor.utils.applyFlowableSchedulers
import com.ixretor.extend.BaseResponse
import com.ixretor.extend.jackson.JacksonConvert
import com.ixretor.okrx.adapter.FlowableBody
import com.lzy.okgo.OkGo

/**
 * Declared open so that HomeViewModel can inherit getNoticeList.
 */
open class NoticeViewModel : BaseViewModel() {

    /**
     * 获取公告
     */
    fun getNoticeList(page: Int) = OkGo.post<BaseResponse<CommonModel>>(BaseUrl.noticeList)//请求方式和请求url
            .params(getParams(
                    "page" to page
            ))
            .converter(object : JacksonConvert<BaseResponse<CommonModel>>() {})
            .adapt(FlowableBody())
            .compose(applyFlowableSchedulers())
            .map { it.data.list }
}
