/*
 * Draws grouped sticky headers over a RecyclerView, where a run of adjacent adapter positions with
 * equal getHeaderName results forms one group. getItemOffsets reserves headerHeight pixels above
 * the first item of each group. onDrawOver, which runs after the children are drawn, paints a
 * header into each of those gaps and pins one header to the top for the first visible child.
 * getHeaderName is called several times per frame for neighbouring positions, so it should be
 * cheap. The public fields are read on each layout or draw pass, so a change takes effect on the
 * next pass.
 */
package com.zenvenor.utils

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 分组吸顶标题：getHeaderName 相同的连续条目为一组，每组第一项上方画标题，顶部标题吸顶，下一组标题顶上来时上移
 */
abstract class NormalDecoration : RecyclerView.ItemDecoration() {
    var headerContentColor = Color.parseColor("#F5F5F5")
    var headerHeight = 120
    var textSize = 40
    var textPaddingLeft = 50
    var textColor = Color.BLACK
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    abstract fun getHeaderName(pos: Int): String

    /**
     * Position 0 always starts a group, so pos - 1 is never negative here.
     */
    private fun isFirstInGroup(pos: Int) = pos == 0 || getHeaderName(pos) != getHeaderName(pos - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        // Views with NO_POSITION, such as rows being removed, get no gap.
        if (pos != RecyclerView.NO_POSITION && isFirstInGroup(pos)) outRect.top = headerHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos == RecyclerView.NO_POSITION) continue
            // The first child always gets the pinned header, even when it is in the middle of a
            // group.
            if (i == 0) {
                val next = parent.getChildAt(1)
                val nextPos = next?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
                val bottom = if (nextPos != RecyclerView.NO_POSITION && isFirstInGroup(nextPos))
                    // The pinned header is pushed up once the next group's header reaches it. With
                    // headerHeight 120 and next.top 180, min(120, 60) gives bottom 60, so the
                    // header spans -60..60. With next.top 300, min(120, 180) keeps it at 0..120.
                    minOf(headerHeight, next.top - headerHeight) else headerHeight
                drawHeader(c, parent, getHeaderName(pos), bottom)
            } else if (isFirstInGroup(pos)) {
                // The header's bottom edge sits on the child's top, inside the gap that
                // getItemOffsets reserved.
                drawHeader(c, parent, getHeaderName(pos), child.top)
            }
        }
    }

    private fun drawHeader(c: Canvas, parent: RecyclerView, name: String, bottom: Int) {
        val top = bottom - headerHeight
        paint.color = headerContentColor
        c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(), (parent.width - parent.paddingRight).toFloat(), bottom.toFloat(), paint)
        paint.color = textColor
        paint.textSize = textSize.toFloat()
        val fm = paint.fontMetrics
        // This places the baseline so the text is centred vertically, since ascent is negative.
        // For example, with headerHeight 120, ascent -37 and descent 10, the baseline is top +
        // (120 + 37 - 10) / 2 = top + 73.5.
        c.drawText(name, (parent.paddingLeft + textPaddingLeft).toFloat(), top + (headerHeight - fm.ascent - fm.descent) / 2f, paint)
    }
}
