/*
 * Adapts RecyclerView.OnScrollListener to lambdas: callers register handlers through the
 * same-named setters, and each override forwards to its stored lambda or does nothing when none is
 * set.
 */
package com.zenvenor.common_ui.base

import androidx.recyclerview.widget.RecyclerView

open class _OnScrollListener : RecyclerView.OnScrollListener(){
    private var _onScrollStateChanged: ((rv: RecyclerView, newState: Int) -> Unit)? = null
    /**
     * Calling again replaces the earlier handler instead of adding one.
     */
    fun onScrollStateChanged(listener: (rv: RecyclerView, newState: Int) -> Unit) {
        _onScrollStateChanged = listener
    }

    private var _onScrolled: ((rv: RecyclerView, dx: Int, dy: Int) -> Unit)? = null
    fun onScrolled(listener: (rv: RecyclerView, dx: Int, dy: Int) -> Unit) {
        _onScrolled = listener
    }
    override fun onScrollStateChanged(recyclerView:RecyclerView,newState:Int){
        _onScrollStateChanged?.invoke(recyclerView,newState)
    }
    override fun onScrolled(recyclerView:RecyclerView,dx:Int,dy:Int){
        _onScrolled?.invoke(recyclerView,dx,dy)
    }

}
