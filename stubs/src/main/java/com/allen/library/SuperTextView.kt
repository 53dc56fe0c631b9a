// Stand-in for SuperTextView: a row with a left icon and text and a right text and icon, set from XML or code.
package com.allen.library

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

open class SuperTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr) {
    private val leftIcon = ImageView(context)
    private val leftText = TextView(context)
    private val rightText = TextView(context)
    private val rightIcon = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.SuperTextView, defStyleAttr, 0)
        leftText.text = a.getString(R.styleable.SuperTextView_sLeftTextString)
        rightText.text = a.getString(R.styleable.SuperTextView_sRightTextString)
        leftText.setTextColor(a.getColor(R.styleable.SuperTextView_sLeftTextColor, 0xFF373737.toInt()))
        rightText.setTextColor(a.getColor(R.styleable.SuperTextView_sRightTextColor, 0xFF373737.toInt()))
        val sp15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, resources.displayMetrics)
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.SuperTextView_sLeftTextSize, sp15))
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.SuperTextView_sRightTextSize, sp15))
        a.getDrawable(R.styleable.SuperTextView_sLeftIconRes)?.let { leftIcon.setImageDrawable(it) } ?: run { leftIcon.visibility = GONE }
        a.getDrawable(R.styleable.SuperTextView_sRightIconRes)?.let { rightIcon.setImageDrawable(it) } ?: run { rightIcon.visibility = GONE }
        a.recycle()
        val gap = (8 * resources.displayMetrics.density).toInt()
        rightText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        rightText.setPadding(gap, 0, gap, 0)
        leftText.setPadding(gap, 0, 0, 0)
        addView(leftIcon)
        addView(leftText)
        addView(rightText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightIcon)
    }

    fun setRightString(text: CharSequence?) = apply { rightText.text = text }
}
