/*
 * ViewModel side of the UI command channel: each interface call posts a BaseEvent to one shared
 * LiveData, which an IBaseViewEventObserver turns back into screen actions.
 */
package com.zenvenor.common_ui.event

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * ui统一事件监听
 */
open class BaseViewEvent() : ViewModel(), DefaultLifecycleObserver,IBaseViewEvent {
    // 事件流
    val baseActionEvent = MutableLiveData<BaseEvent>()

    override fun showLoading(msg: String) {
        // Assigning value directly must happen on the main thread.
        baseActionEvent.value = BaseEvent(BaseEvent.SHOW_LOADING).apply {
            message = msg
        }
    }

    override fun dismissLoading() {
        baseActionEvent.value = BaseEvent(BaseEvent.DISMISS_LOADING)
    }

    override fun showToast(msg: String) {
        baseActionEvent.value = BaseEvent(BaseEvent.TOAST).apply {
            message = msg
        }
    }

    override fun finishView() {
        baseActionEvent.value = BaseEvent(BaseEvent.FINISH)
    }
}
