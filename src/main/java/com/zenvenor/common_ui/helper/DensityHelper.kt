/*
 * Converts between dp, sp and px using the system display metrics, so results follow device
 * density and font scale; dp and sp to px go through applyDimension and truncate to Int.
 */
package com.zenvenor.common_ui.helper

import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue

/**
 * 功能  dp<-->px sp<->px 互转
 *
 */


/**
 * dp 转 px
 */
fun dp2px(dpVal: Float): Int {
    // toInt truncates toward zero, e.g. 1.5 dp at density 2.75 gives 4.125, returned as 4.
    return applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dpVal,
        Resources.getSystem().displayMetrics
    ).toInt()
}
/**
 * JvmName avoids a JVM signature clash with the top-level dp2px(Float).
 */
@JvmName("dp2pxOf") fun Float.dp2px() = dp2px(this)
fun Int.dp2px() = dp2px(toFloat())


/**
 * sp 转 px
 */
fun sp2px(spVal: Float): Int {
    return applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        spVal,
        Resources.getSystem().displayMetrics
    ).toInt()
}

/**
 * px 转 dp
 */
fun px2dp(pxVal: Float): Float {
    val scale = Resources.getSystem().displayMetrics.density
    return pxVal / scale
}

/**
 * px 转 sp
 */
fun px2sp(pxVal: Float): Float {
    val scale: Float = Resources.getSystem().displayMetrics.scaledDensity
    return pxVal / scale
}

fun applyDimension(unit: Int, value: Float, metrics: DisplayMetrics): Float {
    when (unit) {
        TypedValue.COMPLEX_UNIT_PX -> return value
        TypedValue.COMPLEX_UNIT_DIP -> return value * metrics.density
        TypedValue.COMPLEX_UNIT_SP -> return value * metrics.scaledDensity
        // 72 points per inch, e.g. 36 pt at xdpi 320 gives 160 px.
        TypedValue.COMPLEX_UNIT_PT -> return value * metrics.xdpi * (1.0f / 72)
        TypedValue.COMPLEX_UNIT_IN -> return value * metrics.xdpi
        TypedValue.COMPLEX_UNIT_MM -> return value * metrics.xdpi * (1.0f / 25.4f)
    }
    // Any unit not matched above yields 0f.
    return 0f
}
