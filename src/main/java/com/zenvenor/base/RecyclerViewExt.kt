/*
 * Extension functions configure RecyclerView and SwipeRefreshLayout, plus two small list helpers.
 * loadLinear and loadGrid follow one pattern: install a layout manager, optionally add a load-more
 * listener, add a listener that pauses or resumes Glide requests by scroll state, and, given a
 * refresh layout, block touches while a refresh runs.
 */
package com.zenvenor.base

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenvenor.common_ui.R
import com.zenvenor.common_ui.base._OnScrollListener
import com.bumptech.glide.Glide

fun RecyclerView.addScrollListener(listener: _OnScrollListener.() -> Unit) {
    val onScrollListener = _OnScrollListener()
    listener.invoke(onScrollListener)
    addOnScrollListener(onScrollListener)
}

/**
 * The block runs with the layout as receiver each time the user pulls to refresh; calling refresh
 * again replaces the earlier listener, since SwipeRefreshLayout holds only one.
 */
fun SwipeRefreshLayout.refresh(init: SwipeRefreshLayout.() -> Unit) {
    setColorSchemeColors(resources.getColor(R.color.colorAccent))
    setOnRefreshListener {
        init.invoke(this)
    }
}

fun RecyclerView.loadLinear(mContext: Context,
                            refreshLayout: SwipeRefreshLayout? = null,
                            init: (()->Unit)?=null) {
    this.layoutManager = LinearLayoutManager(mContext)
    if (init != null) {
        this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Fires when the last visible position reaches the final index, e.g. 20 items and
                // position 19 gives 19 >= 19; dy > 0 limits it to downward scrolls, but it can
                // fire on several consecutive scroll events while the end stays visible.
                val itemCount = layoutManager!!.itemCount
                val lastVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                if (lastVisibleItemPosition >= itemCount - 1
                        && dy > 0) {
                    init.invoke()
                }
            }
        })
    }
    this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Image loads pause only while a fling coasts to a stop and resume once the list is
            // idle or under a finger.
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> Glide.with(context).resumeRequests() //空闲状态
                RecyclerView.SCROLL_STATE_DRAGGING -> Glide.with(context).resumeRequests() //滚动状态
                RecyclerView.SCROLL_STATE_SETTLING -> Glide.with(context).pauseRequests() //滑动后自然沉降的状态
            }
        }
    })
    refreshLayout?.let {
        // Returning isRefreshing consumes every touch while a refresh runs, so the list cannot be
        // dragged until it ends.
        this.setOnTouchListener { _, _ ->
            refreshLayout.isRefreshing
        }
    }
}

fun RecyclerView.loadGrid(refreshLayout: SwipeRefreshLayout? = null,
                          load: (()->Unit)?=null,
                          init: RecyclerView.() -> Unit) {
    // init runs first so it can install the layout manager; the load-more listener below casts it
    // to GridLayoutManager.
    this.init()
    if (load != null) {
        this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val itemCount = layoutManager?.itemCount ?: 0
                val lastVisibleItemPosition = (layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                if (lastVisibleItemPosition >= itemCount - 1
                        && dy > 0) {
                    load.invoke()
                }
            }
        })
    }
    this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> Glide.with(context).resumeRequests()
                RecyclerView.SCROLL_STATE_DRAGGING -> Glide.with(context).resumeRequests()
                RecyclerView.SCROLL_STATE_SETTLING -> Glide.with(context).pauseRequests()
            }
        }
    })
    refreshLayout?.let {
        this.setOnTouchListener { _, _ ->
            refreshLayout.isRefreshing
        }
    }
}

/**
 * Null or empty input leaves the list unchanged; the same list is returned so calls can be
 * chained.
 */
fun <T> ArrayList<T>.addItems(items: List<T>? = null): ArrayList<T> {
    items?.let {
        if (it.isNotEmpty()) {
            it.let {
                this.addAll(it)
            }
        }
    }
    return this
}

/**
 * Null counts as zero items.
 */
fun <T> count(items: List<T>?=null): Int {
    return if (items!=null) items.size else 0
}
