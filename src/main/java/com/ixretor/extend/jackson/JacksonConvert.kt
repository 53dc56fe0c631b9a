package com.ixretor.extend.jackson

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.lzy.okgo.convert.Converter
import okhttp3.Response
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Parses the body with Jackson into the given class, or into the type argument of an anonymous
 * subclass (a type variable there becomes plain maps/lists). Unknown properties are ignored.
 */
@Suppress("UNCHECKED_CAST")
open class JacksonConvert<T> : Converter<T> {
    private var type: Type? = null

    constructor()
    constructor(clazz: Class<T>) { this.type = clazz }

    override fun convertResponse(response: Response): T {
        val body = response.body()?.string()
        val target = type ?: (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)
        if (body == null || target == null || target == String::class.java) return body as T
        return mapper.readValue(body, mapper.typeFactory.constructType(target))
    }

    companion object {
        private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
