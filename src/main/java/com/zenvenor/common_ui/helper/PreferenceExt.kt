/*
 * Thin Context and Fragment extensions over PreferencesHelper, so callers read and write the
 * shared preference file without naming the helper. Fragment variants go through the host
 * activity, so they must only run while the fragment is attached, or activity!! throws.
 */
package com.zenvenor.common_ui.helper

import android.content.Context
import androidx.fragment.app.Fragment

//Context扩展函数
fun Context.getString(key: String, default: String = ""): String =
    PreferencesHelper.get(this, key, default)
fun Context.getBoolean(key: String): Boolean {
    return PreferencesHelper.get(this, key, false)
}
fun Context.getInt(key: String, default: Int = -1): Int {
    return PreferencesHelper.get(this,key,default)
}
/**
 * A String equal to the literal text "null" is stored as an empty string; other values pass
 * through unchanged, and PreferencesHelper.put returns false for unsupported types.
 */
fun <T : Any> Context.putShared(key: String, value: T): Boolean {
    return PreferencesHelper.put(this, key, if (value is String) {
        if (value == "null") "" as T
        else value
    } else value)
}
/**
 * Writes the same value to every key in keys; with the default, each key is overwritten with an
 * empty string rather than removed.
 */
fun Context.clearShared(keys: Array<String>,value: String = "") {
    keys.forEach {
        PreferencesHelper.put(this, it, if (value == "null") "" else value)
    }
}
//Fragment扩张方法
fun Fragment.getString(key: String, default: String = ""): String =
    PreferencesHelper.get(activity!!, key, default)

fun Fragment.getBoolean(key: String, default: Boolean = false): Boolean {
    return PreferencesHelper.get(activity!!, key, default)
}

fun Fragment.getInt(key: String, default: Int = -1) =
    PreferencesHelper.get(activity!!,key, default)

fun <T : Any> Fragment.putShared(key: String, value: T): Boolean {
    return PreferencesHelper.put(activity!!, key, if (value is String) {
        if (value == "null") "" as T
        else value
    } else value)
}
//申明扩展属性
var Context.isLogin: Boolean
    get() {
        // Declared locally, so each read builds a fresh PreferenceDelegate on the "isLogin" key
        // with default false.
        val isLogin: Boolean by PreferenceDelegate(this, "isLogin", false)
        return isLogin
    }
    set(value) {
        var isLogin: Boolean by PreferenceDelegate(this, "isLogin", false)
        isLogin = value
    }
@JvmName("isLoginOf") fun Context.isLogin() = isLogin
@JvmName("isLoginIn") fun isLogin(context: Context) = context.isLogin
@JvmName("setLoginOf") fun Context.setLogin(value: Boolean) { isLogin = value }
@JvmName("setLoginIn") fun setLogin(context: Context, value: Boolean) { context.isLogin = value }
