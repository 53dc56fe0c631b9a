/*
 * These are lambda wrappers for LiveEventBus observation that is tied to a LifecycleOwner. The
 * String form delegates to the reified form, which looks up the key's channel by the class of T.
 */
package com.jeremyliao.liveeventbus.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * 在 LifecycleOwner 的生命周期内观察 LiveEventBus 的 key
 */
fun LifecycleOwner.observe(key: String, observer: (String) -> Unit) = observe<String>(key) { observer(it) }

@JvmName("observeOf") inline fun <reified T> LifecycleOwner.observe(key: String, crossinline observer: (T) -> Unit) =
    LiveEventBus.get(key, T::class.java).observe(this, Observer { observer(it) })
