/*
 * A base for dialogs whose content view comes from a subclass. onCreate removes the title and
 * installs the view from onCreateView. It makes the window transparent and sets the width from
 * widthScale. It calls setUiBeforShow last, so that hook can rely on the view being present.
 * widthScale only takes effect if it is set before onCreate.
 */
package com.zenvenor.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window

/**
 * 弹窗基类：内容来自 onCreateView()，宽度为屏宽乘 widthScale（0 为自适应），显示前调用 setUiBeforShow()
 */
abstract class BaseDialog(context: Context) : Dialog(context) {
    private var mWidthScale = 1f
    private var mCreateView: View? = null

    abstract fun onCreateView(): View?

    open fun setUiBeforShow() {}

    fun widthScale(widthScale: Float): BaseDialog {
        mWidthScale = widthScale
        return this
    }

    /**
     * Throws until onCreate has stored the view.
     */
    fun getCreateView(): View = mCreateView!!

    /**
     * Rounds to the nearest pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5, which
     * becomes 28.
     */
    protected fun dp2px(dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        mCreateView = onCreateView()
        setContentView(mCreateView!!)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            if (mWidthScale == 0f) ViewGroup.LayoutParams.WRAP_CONTENT
            else (context.resources.displayMetrics.widthPixels * mWidthScale).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setUiBeforShow()
    }
}
