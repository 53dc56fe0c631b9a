package com.zenvenor.common_ui.helper

import android.content.Context

import com.google.gson.Gson

/**
 * SharedPreferences 扩展工具
 */

/**
 * 以 JSON 形式存入对象
 *
 * @param key key
 * @param value value
 */
fun <T : Any> Context.putSharedData(key: String, value: T) {
    // apply() writes asynchronously and reports no result, unlike the commit() calls below.
    val editor = getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
    val gson = Gson()
    editor.putString(key, gson.toJson(value))
    editor.apply()
}

/**
 * 读取以 JSON 形式存入的对象
 *
 * @param key key
 * @return 对象，无值时返回 null
 */
inline fun <reified T> Context.getSharedData(key: String): T? {
    val sharedPreferences =
        getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE)
    // A missing key and a stored empty string both end up as "" and return null.
    val result: String = sharedPreferences.getString(key, "") ?: ""
    if (result.isEmpty()) return null
    val gson = Gson()
    // T::class.java carries no type arguments, so a generic T is parsed without them; malformed
    // JSON makes Gson throw.
    return gson.fromJson<T>(result, T::class.java)
}

/**
 * 存入数据
 *
 * @param key key
 * @param value value
 * @return 是否成功
 */
fun <T : Any> Context.putValue(key: String, value: T): Boolean {
    val edit = getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
    // Double and other types hit else and return false without writing.
    when (value) {
        is String -> edit.putString(key, value)
        is Int -> edit.putInt(key, value)
        is Boolean -> edit.putBoolean(key, value)
        is Float -> edit.putFloat(key, value)
        is Long -> edit.putLong(key, value)
        else -> return false
    }
    // commit() blocks until written and returns whether it succeeded.
    return edit.commit()
}

/**
 * 获取数据
 *
 * @param key key
 * @param defalutValue 默认值
 * @return 获取值，获取失败返回[defalutValue]
 */
inline fun <reified T : Any> Context.getValue(key: String, defalutValue: T): T {

    val sharedPreferences = getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE)
    // The branch follows the default's runtime type; a key stored under another type makes the
    // getter throw.
    return when (defalutValue) {
        is String -> sharedPreferences.getString(key, defalutValue) as T
        is Int -> (sharedPreferences.getInt(key, defalutValue) ?: defalutValue) as T
        is Boolean -> (sharedPreferences.getBoolean(key, defalutValue) ?: defalutValue) as T
        is Float -> (sharedPreferences.getFloat(key, defalutValue) ?: defalutValue) as T
        is Long -> (sharedPreferences.getLong(key, defalutValue) ?: defalutValue) as T
        else -> defalutValue
    }
}

/**
 * 是否有key值
 *
 * @param key 键
 * @return 是否有值
 */
fun Context.hasValue(key: String): Boolean {
    val sharedPreferences = getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE)
    return sharedPreferences.contains(key)
}

/**
 * 移除key值
 *
 * @param key 键
 * @return 是否移除成功
 */
fun Context.removeValue(key: String): Boolean {
    val editor = getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
    editor.remove(key)
    return editor.commit()
}

/**
 * 清空所有值
 *
 * @return 是否成功
 */
fun Context.clearValues(): Boolean {
    val editor = getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
    // This clears every key in the file, including JSON stored by putSharedData.
    editor.clear()
    return editor.commit()
}
