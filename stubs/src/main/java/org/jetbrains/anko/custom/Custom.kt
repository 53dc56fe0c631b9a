// Stand-in for Anko: ankoView builds a custom view in the DSL.
package org.jetbrains.anko.custom

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T =
    factory(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)).apply(init)
        .also { AnkoInternals.addView(this, it) }

inline fun <T : View> Context.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T =
    factory(AnkoInternals.wrapContextIfNeeded(this, theme)).apply(init)

inline fun <T : View> Activity.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T =
    factory(AnkoInternals.wrapContextIfNeeded(this, theme)).apply(init).also { AnkoInternals.addView(this, it) }
