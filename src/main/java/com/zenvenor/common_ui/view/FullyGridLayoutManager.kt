package com.zenvenor.common_ui.view

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

/**
 * GridLayoutManager for lists inside a scroll view: with auto-measure and an unbounded height it
 * lays out and measures all of its items; the outer view scrolls.
 */
class FullyGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun canScrollVertically() = false
}
