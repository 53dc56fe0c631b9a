/*
 * Wraps one UI command code from the companion constants, with optional text read by loading and
 * toast commands.
 */
package com.zenvenor.common_ui.event

/**
 * ui事件
 */
open class BaseEvent(val action: Int){

    var message: String = ""

    companion object {
        // 显示loading对话框
        const val SHOW_LOADING = 1

        // 取消loading对话框
        const val DISMISS_LOADING = 2

        // 显示toast
        const val TOAST = 3

        // 结束当前界面
        const val FINISH = 4
    }

}
