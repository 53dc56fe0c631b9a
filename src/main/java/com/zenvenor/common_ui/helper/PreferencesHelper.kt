/*
 * Wraps a single private SharedPreferences file, named by PREFERENCE_NAME, for typed reads and
 * writes. Primitive values are dispatched on their runtime type, and unsupported types are
 * rejected. Serializable objects are stored as Base64 text, and the top-level extensions add a
 * Gson JSON form over the same file. Writes through put, remove and clear commit synchronously and
 * report success, while putData and putSharedData apply asynchronously and return nothing.
 */
package com.zenvenor.common_ui.helper

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

import com.google.gson.Gson

object PreferencesHelper {
    /**
     * Public and mutable; every method and extension here reads it on each call, so reassigning it
     * sends all later reads and writes to another preference file.
     */
    var PREFERENCE_NAME = "sharedCommon"

    private fun getShared(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The stored type follows the value's runtime type; for example, put(ctx, "count", 3) goes
     * through putInt. Any other type, such as Double, writes nothing and returns false, and
     * commit() reports whether the write succeeded.
     */
    @SuppressLint("ApplySharedPref")
    fun <T : Any> put(context: Context, key: String, value: T): Boolean {
        val editor = getShared(context).edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> return false
        }
        return editor.commit()
    }
    /**
     * Allows the indexed form PreferencesHelper[context, key] = value.
     */
    operator fun <T : Any> set(context: Context, key: String, value: T) = put(context, key, value)
    /**
     * The JvmName is needed because, on the JVM, this extension would otherwise have the same
     * signature as the operator get below.
     */
    @JvmName("getOf") fun <T : Any> Context.get(key: String, defalutValue: T): T = get(this, key, defalutValue)
    /**
     * Stores the value with Java object serialization, Base64-encoded as a string. apply() writes
     * asynchronously, and an IOException is only printed, leaving nothing stored.
     */
    fun <T : Serializable> putData(context: Context, key: String, value: T) {
        var encoded: String
        try {
            val baos = ByteArrayOutputStream()
            val oos = ObjectOutputStream(baos)
            oos.writeObject(value)
            val bytes = baos.toByteArray()
            encoded = String(Base64.encode(bytes, Base64.DEFAULT))
            val editor = getShared(context).edit()
            editor.putString(key, encoded)
            editor.apply()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }
    /**
     * The default's runtime type picks the getter; for example, get(ctx, "isLogin", false) uses
     * getBoolean. For any other type the default is returned unchanged. SharedPreferences throws
     * ClassCastException if the key holds a different type.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(context: Context, key: String, defalutValue: T): T {
        val sp = getShared(context)
        var result = defalutValue
        when (defalutValue) {
            is String -> result = sp.getString(key, defalutValue) as T
            is Int -> result = sp.getInt(key, defalutValue) as T
            is Boolean -> result = sp.getBoolean(key, defalutValue) as T
            is Float -> result = sp.getFloat(key, defalutValue) as T
            is Long -> result = sp.getLong(key, defalutValue) as T
        }
        return result
    }
    /**
     * Returns null when the key is missing or empty, or on IOException. A ClassNotFoundException
     * from readObject reaches the caller, and the cast to T is unchecked.
     */
    @Throws(ClassNotFoundException::class)
    fun <T : Serializable> getData(context: Context, key: String): T?  {
        val sp = getShared(context)

        try {
            val base64 = sp.getString(key, "") ?: ""
            if (base64.isEmpty()) {
                return null
            }
            //读取字节
            val byt = Base64.decode(base64.toByteArray(), Base64.NO_PADDING)
            //封装到字节流
            val bis = ByteArrayInputStream(byt)
            //再次封装
            val ois = ObjectInputStream(bis)
            //读取对象
            return ois.readObject() as T
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    fun has(context: Context, key: String): Boolean {
        return getShared(context).contains(key)
    }
    /**
     * commit() removes the key synchronously and returns whether it succeeded.
     */
    @SuppressLint("ApplySharedPref")
    fun remove(context: Context, key: String): Boolean {
        val editor = getShared(context).edit()
        editor.remove(key)
        return editor.commit()
    }

    @SuppressLint("ApplySharedPref")
    fun clear(context: Context): Boolean {
        // Clears every key in the file, including values written by the top-level extensions,
        // since they share PREFERENCE_NAME.
        val editor = getShared(context).edit()
        editor.clear()
        return editor.commit()
    }
}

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
    // Serializes value to JSON with Gson into the same file as PreferencesHelper. apply() makes
    // the write asynchronous with no result.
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
    // T is reified so that T::class.java can be handed to Gson; a missing or empty entry yields
    // null before parsing.
    val sharedPreferences =
        getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE)
    val result: String = sharedPreferences.getString(key, "") ?: ""
    if (result.isEmpty()) return null
    val gson = Gson()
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
    // Same dispatch as PreferencesHelper.put: unsupported types return false without writing, and
    // commit() reports success.
    val edit = getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
    when (value) {
        is String -> edit.putString(key, value)
        is Int -> edit.putInt(key, value)
        is Boolean -> edit.putBoolean(key, value)
        is Float -> edit.putFloat(key, value)
        is Long -> edit.putLong(key, value)
        else -> return false
    }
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

    // The default's runtime type selects the getter, so getValue("count", 0) reads an Int; other
    // types return the default unchanged.
    val sharedPreferences = getSharedPreferences(PreferencesHelper.PREFERENCE_NAME, Context.MODE_PRIVATE)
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
    // Removes only this key, synchronously, and returns the commit result.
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
    editor.clear()
    return editor.commit()
}
