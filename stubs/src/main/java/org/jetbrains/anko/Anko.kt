// Stand-in for Anko (commons, sdk, custom, internals): the helpers the app calls, written from its call sites.
package org.jetbrains.anko

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import org.jetbrains.anko.internals.AnkoInternals

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.browse(url: String): Boolean = try {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    true
} catch (e: ActivityNotFoundException) {
    false
}

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun <T : View> View.find(id: Int): T = findViewById(id)
fun <T : View> Activity.find(id: Int): T = findViewById(id)

fun View.setBackgroundColorResource(colorRes: Int) = setBackgroundColor(ContextCompat.getColor(context, colorRes))

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource has no getter")
    set(v) = setImageResource(v)
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource has no getter")
    set(v) = setBackgroundResource(v)
/**
 * Reading textColor here gives currentTextColor, and the two padding getters below give the left
 * and top padding; in Anko all three getters are deprecated at error level and throw.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)
var View.horizontalPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, v, paddingBottom)
var View.verticalPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, v)

// Layout DSL: views made inside a ViewManager are added to it; made on an Activity, they become its content.
inline fun android.view.ViewManager.imageView(theme: Int = 0, init: ImageView.() -> Unit): ImageView =
    ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)).apply(init).also { AnkoInternals.addView(this, it) }

inline fun android.view.ViewManager.textView(text: CharSequence?, theme: Int = 0, init: TextView.() -> Unit): TextView =
    TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)).apply { setText(text); init() }.also { AnkoInternals.addView(this, it) }

inline fun Activity.frameLayout(init: _FrameLayout.() -> Unit): FrameLayout =
    _FrameLayout(this).apply(init).also { AnkoInternals.addView(this, it) }

inline fun Activity.webView(init: WebView.() -> Unit): WebView =
    WebView(this).apply(init).also { AnkoInternals.addView(this, it) }

@Suppress("UNCHECKED_CAST")
inline fun <T : View> Activity.include(layoutId: Int, init: T.() -> Unit = {}): T =
    (layoutInflater.inflate(layoutId, null) as T).apply(init).also { AnkoInternals.addView(this, it) }

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}
