/*
 * Sets TextView content from HTML, highlighted keywords, backslash-u code point sequences and
 * sized compound drawables. The keyword helpers replace every case-sensitive occurrence of key
 * with the key wrapped in a tag, then parse the whole string through fromHtmlEx.
 */
package com.zenvenor.base

import android.graphics.drawable.Drawable
import android.text.Spanned
import android.widget.TextView
import com.zenvenor.common_ui.R
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.base.getDrawableEx
import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.common_ui.helper.fromHtmlEx

fun TextView.fromHtml(text:String) {
    this.text = fromHtmlEx(text)
}

fun TextView.setColor(text: String, key: String) {
    // The accent colour returned by getColorEx is interpolated straight into the font tag's color
    // attribute.
    this.text = fromHtmlEx(text.replace(key, "<font color='${getColorEx(context, R.color.colorAccent)}'>$key</font>", false))
}

fun TextView.setColor(text: String, key: String, color:String) {
    this.text = fromHtmlEx(text.replace(key, "<font color='${color}'>$key</font>", false))
}

fun TextView.setUnicodeText(text : String) {
    if (text.isEmpty()) { //判空处理
        this.text = text
    } else {
        // text is expected to start with "\u"; each segment between markers is a hex code point
        var index = 0
        val result_string = StringBuilder()
        while (index > -1) {
            val start = index + 2
            index = text.indexOf("\\u", start)
            val end = if (index == -1) text.length else index
            val code = text.substring(start, end)
            val char = code.toInt(16).toChar()
            result_string.append(char)
        }
        this.text = result_string.toString()
    }
}

fun TextView.setCompoundDrawable(leftDrawable : Int = 0,
                                 rightDrawable : Int = 0,
                                 topDrawable : Int = 0,
                                 bottomDrawable : Int = 0,
                                 leftSize : Float = 15f,
                                 rightSize : Float = 15f,
                                 topSize : Float = 15f,
                                 bottomSize : Float = 15f) {
    var drawableLeft  : Drawable? = null
    // A zero resource id leaves that side without a drawable; otherwise the bounds are a square
    // whose side is dp2px of the given size.
    if (leftDrawable != 0) {
        drawableLeft = getDrawableEx(context, leftDrawable)
        drawableLeft?.setBounds(0,0, dp2px(leftSize), dp2px(leftSize))
    }
    var drawableTop : Drawable? = null
    if (topDrawable != 0) {
        drawableTop = getDrawableEx(context, topDrawable)
        drawableTop?.setBounds(0,0, dp2px(topSize), dp2px(topSize))
    }
    var drawableRight : Drawable? = null
    if (rightDrawable != 0) {
        drawableRight = getDrawableEx(context, rightDrawable)
        drawableRight?.setBounds(0,0, dp2px(rightSize), dp2px(rightSize))
    }
    var drawableBottom : Drawable? = null
    if (bottomDrawable != 0) {
        drawableBottom = getDrawableEx(context, bottomDrawable)
        drawableBottom?.setBounds(0,0, dp2px(bottomSize), dp2px(bottomSize))
    }
    // setCompoundDrawables draws with the bounds already set, unlike the intrinsic-bounds variant,
    // which is why each drawable gets setBounds first.
    this.setCompoundDrawables(drawableLeft, drawableTop, drawableRight, drawableBottom)
}

fun setHtmlSmall(text: String, key: String):Spanned {
    return fromHtmlEx(text.replace(key, "<small>$key</small>", false))
}
/**
 * The extension's JVM signature would match the two-String top-level function, so it needs a
 * distinct JVM name.
 */
@JvmName("setHtmlSmallOf") fun String.setHtmlSmall(key: String) = setHtmlSmall(this, key)

fun setHtmlColor(text: String, key: String, color: String = "#C20D23"):Spanned {
    return fromHtmlEx(text.replace(key, "<font color='${color}'>$key</font>", false))
}
