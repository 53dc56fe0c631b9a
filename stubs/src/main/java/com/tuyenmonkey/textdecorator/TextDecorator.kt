// Stand-in for TextDecorator: colours and makes clickable given phrases of a TextView's text.
package com.tuyenmonkey.textdecorator

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tuyenmonkey.textdecorator.callback.OnTextClickListener

class TextDecorator private constructor(private val textView: TextView, private val content: String) {
    private val spannable = SpannableString(content)
    private var clickable = false

    private fun each(texts: Array<out String>, span: (String) -> Any) {
        for (t in texts) {
            var i = if (t.isEmpty()) -1 else content.indexOf(t)
            while (i >= 0) {
                spannable.setSpan(span(t), i, i + t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                i = content.indexOf(t, i + t.length)
            }
        }
    }

    fun setTextColor(colorRes: Int, vararg texts: String): TextDecorator {
        val color = ContextCompat.getColor(textView.context, colorRes)
        each(texts) { ForegroundColorSpan(color) }
        return this
    }

    fun makeTextClickable(listener: OnTextClickListener, underlineText: Boolean, vararg texts: String): TextDecorator {
        clickable = true
        each(texts) { t ->
            object : ClickableSpan() {
                override fun onClick(widget: View) = listener.onClick(widget, t)
                override fun updateDrawState(ds: TextPaint) { ds.isUnderlineText = underlineText }
            }
        }
        return this
    }

    fun build() {
        textView.text = spannable
        if (clickable) textView.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        @JvmStatic
        fun decorate(textView: TextView, content: String) = TextDecorator(textView, content)
    }
}
