/*
 * Sizes a RecyclerView from the total size of its items rather than from the space it is offered.
 * onMeasure asks measureScrapChild for each position in turn. That helper fetches the view from
 * the recycler, measures it against the item's layout params and margins, writes width and height
 * into the shared mMeasuredDimension array, and returns the view to the recycler. onMeasure then
 * folds those values into one size, which an EXACTLY spec overrides.
 */
package com.zenvenor.common_ui.view

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * LinearLayoutManager that measures itself from the sizes of all its items.
 */
class FullyLinearLayoutManager : LinearLayoutManager {


    constructor(context: Context) : super(context)

    constructor(context: Context, @RecyclerView.Orientation orientation: Int) : super(
        context,
        orientation,
        false
    )

    constructor(
        context: Context, @RecyclerView.Orientation orientation: Int,
        reverseLayout: Boolean
    ) : super(context, orientation, reverseLayout)


    /**
     * Adds item sizes along the scroll axis and takes the cross-axis size from the first item
     * only. Example: a vertical list of three items 40, 50 and 60 px tall, margins included, gives
     * height 150 and the width of item 0. If heightSpec is EXACTLY 200, the height becomes 200
     * instead. AT_MOST and UNSPECIFIED specs leave the summed size unclamped.
     */
    override fun onMeasure(
        recycler: RecyclerView.Recycler, state: RecyclerView.State,
        widthSpec: Int, heightSpec: Int
    ) {
        val widthMode = View.MeasureSpec.getMode(widthSpec)
        val heightMode = View.MeasureSpec.getMode(heightSpec)
        val widthSize = View.MeasureSpec.getSize(widthSpec)
        val heightSize = View.MeasureSpec.getSize(heightSpec)
        var width = 0
        var height = 0
        // Every adapter position is measured, so the cost grows with itemCount. With zero items,
        // both sizes stay 0 unless a spec is EXACTLY.
        for (i in 0 until itemCount) {
            measureScrapChild(
                recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                mMeasuredDimension
            )
            if (orientation == HORIZONTAL) {
                width += mMeasuredDimension[0]
                if (i == 0) {
                    height = mMeasuredDimension[1]
                }
            } else {
                height += mMeasuredDimension[1]
                if (i == 0) {
                    width = mMeasuredDimension[0]
                }
            }
        }
        when (widthMode) {
            View.MeasureSpec.EXACTLY -> {
                width = widthSize
            }
        }
        when (heightMode) {
            View.MeasureSpec.EXACTLY -> {
                height = heightSize
            }
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Builds child specs from the given specs, this manager's padding and the item's layout width
     * and height, then measures the view. It stores the measured size plus margins in
     * measuredDimension[0] for width and [1] for height. If the recycler is null or any step
     * throws, the array keeps its previous values, so the caller reuses the previous item's size.
     */
    private fun measureScrapChild(
        recycler: RecyclerView.Recycler?, position: Int, widthSpec: Int, heightSpec: Int,
        measuredDimension: IntArray
    ) {
        try {
            val view = recycler?.getViewForPosition(position)
            if (view != null) {
                val p = view.layoutParams as RecyclerView.LayoutParams
                val childWidthSpec = ViewGroup.getChildMeasureSpec(
                    widthSpec,
                    paddingLeft + paddingRight, p.width
                )
                val childHeightSpec = ViewGroup.getChildMeasureSpec(
                    heightSpec,
                    paddingTop + paddingBottom, p.height
                )
                view.measure(childWidthSpec, childHeightSpec)
                measuredDimension[0] = view.measuredWidth + p.leftMargin + p.rightMargin
                measuredDimension[1] = view.measuredHeight + p.bottomMargin + p.topMargin
                // Gives the view back to the recycler once its size is read, since it was fetched
                // only for measuring.
                recycler.recycleView(view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Two-slot scratch buffer shared by onMeasure and measureScrapChild: index 0 is width and
     * index 1 is height, margins included. It is overwritten for each item.
     */
    private val mMeasuredDimension = IntArray(2)

    private var isScrollEnabled = true
    /**
     * Vertical scrolling is allowed only while isScrollEnabled is true and the base manager also
     * allows it. Horizontal scrolling is not affected by the flag.
     */
    override fun canScrollVertically(): Boolean {
        return isScrollEnabled && super.canScrollVertically()
    }
}
