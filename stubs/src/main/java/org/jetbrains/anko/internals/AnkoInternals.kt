// Stand-in for Anko internals: intents with extras, view attachment and themed contexts.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun createIntent(ctx: Context, clazz: Class<out Any>, params: Array<out Pair<String, Any?>>): Intent =
        Intent(ctx, clazz).apply {
            for ((key, value) in params) when (value) {
                null -> putExtra(key, null as Serializable?)
                is Int -> putExtra(key, value)
                is Long -> putExtra(key, value)
                is Boolean -> putExtra(key, value)
                is Double -> putExtra(key, value)
                is Float -> putExtra(key, value)
                is String -> putExtra(key, value)
                is CharSequence -> putExtra(key, value)
                is Bundle -> putExtra(key, value)
                is Parcelable -> putExtra(key, value)
                is Serializable -> putExtra(key, value)
                else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
            }
        }

    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
        ctx.startActivity(createIntent(ctx, activity, params))

    @JvmStatic
    fun addView(activity: Activity, view: View) = activity.setContentView(view)

    /**
     * Only a ViewGroup is accepted here; Anko also adds views to an AnkoContext, and otherwise it
     * throws its own AnkoException.
     */
    @JvmStatic
    fun addView(manager: ViewManager, view: View) = when (manager) {
        is ViewGroup -> manager.addView(view)
        else -> throw IllegalArgumentException("$manager is not a ViewGroup")
    }

    @JvmStatic
    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        else -> throw IllegalArgumentException("$manager is not a ViewGroup")
    }

    @JvmStatic
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
        if (theme != 0) ContextThemeWrapper(ctx, theme) else ctx
}
