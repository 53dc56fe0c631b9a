/*
 * A property delegate that reads and writes one SharedPreferences key through PreferencesHelper on
 * every access, without caching. default is passed to each get call, and its type sets the stored
 * type.
 */
package com.zenvenor.common_ui.helper

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 以 SharedPreferences 中的 key 为存储的委托属性
 */
class PreferenceDelegate<T : Any>(private val context: Context, private val key: String, private val default: T) :
    ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = PreferencesHelper.get(context, key, default)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        PreferencesHelper.put(context, key, value)
    }
}
