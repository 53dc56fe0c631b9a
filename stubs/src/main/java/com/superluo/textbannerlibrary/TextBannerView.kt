// Stand-in for TextBannerView: shows its lines one at a time, sliding up to the next every few seconds.
package com.superluo.textbannerlibrary

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper

/**
 * The attribute set only reaches FrameLayout, so the 3000 ms interval, the 500 ms slide and the
 * text style are fixed here; the library's view reads these from its XML attributes.
 */
open class TextBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val flipper = ViewFlipper(context).apply {
        flipInterval = 3000
        inAnimation = slide(1f, 0f)
        outAnimation = slide(0f, -1f)
    }
    private var listener: ITextBannerItemClickListener? = null

    val count: Int get() = flipper.childCount

    init {
        addView(flipper, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun slide(from: Float, to: Float) = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to).apply { duration = 500 }

    fun setDatas(list: List<String>) {
        flipper.stopFlipping()
        flipper.removeAllViews()
        list.forEachIndexed { i, s ->
            flipper.addView(TextView(context).apply {
                text = s
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener { listener?.onItemClick(s, i) }
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        if (list.size > 1) startViewAnimator()
    }

    fun setItemOnClickListener(l: ITextBannerItemClickListener?) { listener = l }

    fun startViewAnimator() { if (!flipper.isFlipping) flipper.startFlipping() }

    fun stopViewAnimator() { flipper.stopFlipping() }
}
