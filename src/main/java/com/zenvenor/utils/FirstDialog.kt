/*
 * Builds a dialog at width scale 0.8 that shows a hint string with two bracketed titles coloured
 * and made clickable, plus cancel and confirm buttons. Tapping a title opens WebActivity with a
 * "title" extra. Button clicks are throttled and passed to FirstDialogCancelConsumer or
 * FirstDialogSureConsumer, which dismiss this dialog and then run the onCancel or onSure callback
 * given to the constructor.
 */
package com.zenvenor.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenvenor.base.BaseDialog
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.WebActivity
import com.jakewharton.rxbinding3.view.clicks
import com.tuyenmonkey.textdecorator.TextDecorator
import com.tuyenmonkey.textdecorator.callback.OnTextClickListener
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.startActivity

/**
 * hostContext inflates the layout, resolves colours and strings, and starts WebActivity, while
 * context defaults to it and only reaches BaseDialog.
 */
internal class FirstDialog(private val hostContext: Context,
                           val onCancel: () -> Unit,
                           val onSure: () -> Unit,
                           context: Context = hostContext) : BaseDialog(context) {
    override fun onCreateView(): View {
        widthScale(0.8f)

        val view = LayoutInflater.from(hostContext).inflate(R.layout.dialog_first_hint, null)

        val tvHint = view.findViewById<TextView>(R.id.dialog_hint)
        val tvCancel = view.findViewById<TextView>(R.id.dialog_cancel)
        val tvSure = view.findViewById<TextView>(R.id.dialog_sure)

        // A transparent highlight colour keeps the hint from flashing a coloured background when a
        // clickable title is tapped.
        tvHint.highlightColor = hostContext.getColorEx(com.zenvenor.common_ui.R.color.transparent)
        // The two bracketed literals must match exactly in R.string.hint_first, setTextColor,
        // makeTextClickable and the when branches, or that title loses its colour, its click or
        // its target.
        TextDecorator.decorate(tvHint, hostContext.getString(R.string.hint_first))
                .setTextColor(com.zenvenor.common_ui.R.color.colorAccent, "《服务协议》", "《隐私政策》")
                .makeTextClickable(object : OnTextClickListener {
                    override fun onClick(view: View?, s: String?) {
                        // s is the tapped span text, so a null or unmatched value does nothing.
                        s?.let {
                            when (it) {
                                "《服务协议》" -> {
                                    hostContext.startActivity<WebActivity>("title" to "用户协议")
                                }
                                "《隐私政策》" -> {
                                    hostContext.startActivity<WebActivity>("title" to "隐私政策")
                                }
                            }
                        }
                    }
                }, false, "《服务协议》", "《隐私政策》")
                .build()

        // throttleFirst passes the first click and drops any others within the next 1000 ms, so a
        // double tap cannot run the callback twice.
        tvCancel.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(FirstDialogCancelConsumer(tvCancel, this))

        tvSure.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(FirstDialogSureConsumer(tvSure, this))
        return view
    }

}
