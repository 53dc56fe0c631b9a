/*
 * Spaces out grid cells in a RecyclerView driven by GridLayoutManager, with dp gaps converted to
 * pixels once. For each cell, getItemOffsets measures its distance from the nearest preceding
 * full-width item to pick column and first-row gaps, and its distance from the list end for the
 * last-row gap; full-width items get no gap.
 */
package com.zenvenor.utils

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenvenor.common_ui.helper.dp2px

class GridGapDecoration @JvmOverloads constructor(horizontal: Int = 10, vertical: Int = 0) : RecyclerView.ItemDecoration() {

    private var gapSizeHorizontal = horizontal.dp2px()
    private var gapSizeVertical = vertical.dp2px()

    /**
     * Example with 3 spans and no full-width item, so the last one is -1: position 2 gives (2 + 1)
     * % 3 == 0, so it counts as the last column and gets its gap on the right; positions 0 to 2
     * get the top gap; with 10 items, positions 7 to 9 get the bottom gap.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val layoutPos = parent.getChildLayoutPosition(view)
        // 获取 item 视图在 adapter 中的位置
        val adapterPos = parent.getChildAdapterPosition(view)
        // Any other layout manager throws, since span count and span lookup come only from
        // GridLayoutManager.
        if (parent.layoutManager !is GridLayoutManager) {
            throw IllegalAccessError("暂只支持Grid布局")
        }
        val layoutManager = parent.layoutManager as GridLayoutManager
        // 获取总数量
        val totalSize = layoutManager.itemCount
        // 获取一行总个数
        val totalSpanCount = layoutManager.spanCount
        val spanSizeLookup = layoutManager.spanSizeLookup
        // 获取 item 占比
        val spanSize = spanSizeLookup.getSpanSize(adapterPos)
        // With zero spans nothing is set here, so the offsets stay as the super call left them.
        if (totalSpanCount > 0) {
            // 如果当前 item 占满一行，则不处理任何间距
            if (spanSize == totalSpanCount) {
                outRect.set(0, 0, 0, 0)
            } else {
                // 获取最后一个全行 item 位置
                val lastFullSpanPosition = getLastFullSpanCountPostion(spanSizeLookup, totalSpanCount, adapterPos)
                // 判断当前 item 是否位于最后一列
                val isLastGridCol = isLastGridCol(totalSpanCount, layoutPos, lastFullSpanPosition)
                // 设置间距
                outRect.set(
                    if (isLastGridCol) 0 else gapSizeHorizontal /*left*/,
                    if (isFristGridRow(totalSpanCount, layoutPos, lastFullSpanPosition)) gapSizeVertical else 0 /*top*/,
                    if (isLastGridCol) gapSizeHorizontal else 0 /*right*/,
                    if (isLastGridRow(totalSpanCount, layoutPos, totalSize)) gapSizeVertical else 0 /*bottom*/
                )
            }
        }
    }

    /**
     * Scans backward from the item to find the closest full-width position, or -1 when there is
     * none, so counting starts as if a full-width item sat before position 0.
     */
    private fun getLastFullSpanCountPostion(sizeLookup: GridLayoutManager.SpanSizeLookup, spanCount: Int, adapterPostion: Int): Int {
        for (postion in adapterPostion downTo 0) {
            if (sizeLookup.getSpanSize(postion) == spanCount) {
                return postion
            }
        }
        return -1
    }

    // 判断当前 item 是否位于最后一列
    private fun isLastGridCol(spanCount: Int, position: Int, lastFullSpanPosition: Int): Boolean =
        (position - lastFullSpanPosition) % spanCount == 0

    // 判断当前 item 是否位于第一行
    private fun isFristGridRow(spanCount: Int, position: Int, lastFullSpanPosition: Int): Boolean =
        position - lastFullSpanPosition <= spanCount

    // 判断当前 item 是否位于最后一行
    private fun isLastGridRow(spanCount: Int, position: Int, itemCount: Int): Boolean =
        itemCount - position <= spanCount

}
