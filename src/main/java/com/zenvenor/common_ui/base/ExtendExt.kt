/*
 * Kotlin extension helpers for Android UI code: visibility toggles, typed view lookup, resource
 * access with Java-callable twins, intents for dialing and opening a store page, and throttled
 * click and touch listeners built on RxBinding streams. The intent helpers catch any exception and
 * return a Boolean for success.
 */
package com.zenvenor.common_ui.base

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.touches

import java.util.concurrent.TimeUnit

fun <T : View> T.visible(){
    visibility = View.VISIBLE
}
fun <T : View> T.invisible(){
    visibility = View.INVISIBLE
}
fun <T : View> T.gone(){
    visibility = View.GONE
}
fun <T : View> T.isVisble() = visibility == View.VISIBLE

fun <T: View> View.find(@IdRes id: Int): T{
    return findViewById(id)
}

fun <T: TextView> T.clear(){
    text = ""
}

fun Context.getColorEx(@ColorRes id:Int) = ContextCompat.getColor(this,id)
/**
 * JvmName is needed because the extension above compiles to the same JVM signature,
 * getColorEx(Context, int), and the two would clash.
 */
@JvmName("getColorExOf") fun getColorEx(context: Context, @ColorRes id: Int) = context.getColorEx(id)
fun Context.getDrawableEx(@DrawableRes id:Int): Drawable = ContextCompat.getDrawable(this,id)!!
@JvmName("getDrawableExOf") fun getDrawableEx(context: Context, @DrawableRes id: Int) = context.getDrawableEx(id)

/**
 * 打电话
 * @param number String
 */
fun Context.makeCall(number: String) = try {
    // NEW_TASK lets a non-Activity Context start this, and ACTION_DIAL only fills in the number
    // without placing the call.
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
    true
} catch (e: Exception) {
    e.printStackTrace()
    false
}

fun Fragment.makeCall(number: String) = try {
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
    true
} catch (e: Exception) {
    e.printStackTrace()
    false
}

/**
 * 跳转去商城
 */
fun Context.goToMarket(packageName: String, marketPackage: String = ""): Boolean = try {
    val uri = Uri.parse("market://details?id=$packageName")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // An empty marketPackage lets any app handling market URIs answer; a named package that is not
    // installed makes startActivity throw, so false is returned.
    if (marketPackage.isNotEmpty()) intent.setPackage(marketPackage)
    startActivity(intent.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
    true
} catch (e: Exception) {
    e.printStackTrace()
    false
}

/**释义：去抖动、防重复点击的点击监听器
@param duration 点击间隔（小于间隔的重复点击会被过滤掉）
@param unit 时间单位
@param listener 点击监听器
 */
inline fun <T: View> T.oneClick(
    duration: Long = 1000,
    unit: TimeUnit = TimeUnit.MILLISECONDS,
    crossinline listener: (view: View)->Unit
){
    // throttleFirst passes the first click and drops others until duration elapses: with 1000 ms,
    // taps at 0, 300 and 1200 ms fire at 0 and 1200.
    clicks()
        .throttleFirst(duration, unit)
        .subscribe {
            listener(this)
        }
}
/**释义：去抖动、防重复点击的触摸监听器
@param duration 点击间隔（小于间隔的重复点击会被过滤掉）
@param unit 时间单位
@param listener 触摸监听器
 */
inline fun <T: View> T.oneTouch(
    duration: Long = 1000,
    unit: TimeUnit = TimeUnit.MILLISECONDS,
    crossinline handle: (event: MotionEvent)->Boolean = {true},
    crossinline listener: (event: MotionEvent) ->Unit = {}
){
    // handle supplies the touch listener's return value for every event, so the default consumes
    // all touches, while only throttled events reach listener.
    touches { handle(it) }
        .throttleFirst(duration, unit)
        .subscribe {
            listener(it)
        }
}


inline fun <T> List<T>.forEachWithIndex(function: (index:Int,T) ->Unit){
    for(i in 0 until size){
        val v = get(i)
        function.invoke(i,v)
    }
}
