/*
 * Screen side of the command channel: implementers supply a lifecycle owner, a context and one or
 * several BaseViewEvent models, then call initViewModelEvent to route each model's events into
 * their own command methods. Only showToast has a default.
 */
package com.zenvenor.common_ui.event

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * ui统一事件观察
 */
interface IBaseViewEventObserver : IBaseViewEvent{

    val lifecycleOwner: LifecycleOwner

    val iContext: Context

    // 单个观察者的获取
    val viewModel: BaseViewEvent?
        get() = null


    // 多个观察者的获取
    val viewModelList: List<BaseViewEvent>
        get() = ArrayList()


    /**
     * 初始化时处理事件流通道
     * 解析ViewModel的事件流信息
     */
    fun initViewModelEvent() {
        // A non-empty viewModelList wins; viewModel is used only when the list is empty, and
        // nothing is observed when both are absent.
        val queue: MutableList<BaseViewEvent> = ArrayList()
        viewModelList.apply {
            if (this.isEmpty()) {
                viewModel?.let { queue.add(it) }
            } else {
                queue.addAll(this)
            }
        }

        if (queue.isNotEmpty()) {
            observeEvent(queue)
        }
    }

    fun observeEvent(viewModelList: List<BaseViewEvent>) {
        for (mViewModel in viewModelList) {
            // LiveData delivers only while lifecycleOwner is started and drops the observer on
            // destroy.
            mViewModel.baseActionEvent.observe(lifecycleOwner, Observer {
                when (it.action) {
                    BaseEvent.SHOW_LOADING -> showLoading(it.message)
                    BaseEvent.DISMISS_LOADING -> dismissLoading()
                    BaseEvent.TOAST -> showToast(it.message)
                    BaseEvent.FINISH -> finishView()
                }
            })
        }
    }

    override fun showToast(msg:String) {
        Toast.makeText(iContext,msg,Toast.LENGTH_SHORT).show()
    }

}
