/*
 * Declares the four UI commands shared by ViewModels and observing screens.
 */
package com.zenvenor.common_ui.event

interface IBaseViewEvent {

    // 显示loading对话框
    fun showLoading(msg: String = "")

    // 取消loading对话框
    fun dismissLoading()

    // 显示toast
    fun showToast(msg:String)

    // 结束当前界面
    fun finishView()
}
