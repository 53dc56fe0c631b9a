package com.ixretor.extend

import com.google.gson.Gson
import com.lzy.okgo.convert.Converter
import okhttp3.Response
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Parses the body with Gson into the given type, or into the type argument of an anonymous
 * subclass. With no target, or a String target, the raw body is returned.
 */
@Suppress("UNCHECKED_CAST")
open class JsonConvert<T> : Converter<T> {
    private var type: Type? = null

    constructor()
    constructor(type: Type) { this.type = type }
    constructor(clazz: Class<T>) { this.type = clazz }

    override fun convertResponse(response: Response): T {
        val body = response.body()?.string()
        val target = type ?: (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)
        if (body == null || target == null || target == String::class.java) return body as T
        return Gson().fromJson(body, target)
    }
}
