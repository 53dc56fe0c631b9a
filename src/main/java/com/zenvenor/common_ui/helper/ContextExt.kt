/*
 * Small helpers that read an asset as text, give the screen width in pixels and hide the soft
 * keyboard.
 */
package com.zenvenor.common_ui.helper

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

// 读取 assets 下的文本文件
fun Context.getJsonFromAssets(fileName: String): String = assets.open(fileName).bufferedReader().use { it.readText() }

val Context.screenWidth: Int
    get() = resources.displayMetrics.widthPixels

// 隐藏软键盘
fun hideSoftInput(activity: Activity) {
    // Falls back to the decor view when nothing has focus, so a window token is still available.
    val view = activity.currentFocus ?: activity.window.decorView
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}
