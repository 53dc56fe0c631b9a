/*
 * Builds a two-button dialog at width scale 0.7 whose title, hint and both button labels come from
 * constructor strings. Clicks on either button are throttled to one per 1000 ms and passed to
 * HintDialogCancelConsumer or HintDialogSureConsumer, which dismiss the dialog and then call
 * onCancel or onSure. HintDialogCancelNoOp and HintDialogSureNoOp match these callback types when
 * nothing should happen.
 */
package com.zenvenor.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenvenor.base.BaseDialog
import com.zenvenor.hassan_food.R
import com.jakewharton.rxbinding3.view.clicks
import java.util.concurrent.TimeUnit

/**
 * hostContext inflates the layout, and context defaults to it and only reaches BaseDialog.
 */
internal class HintDialog(private val hostContext: Context,
                          private val title: String,
                          private val hint: String,
                          private val cancel: String,
                          private val sure: String,
                          val onCancel: () -> Unit,
                          val onSure: () -> Unit,
                          context: Context = hostContext) : BaseDialog(context) {
    override fun onCreateView(): View {
        widthScale(0.7f)

        val view = LayoutInflater.from(hostContext).inflate(R.layout.dialog_remind_hint, null)

        val tvTitle = view.findViewById<TextView>(R.id.dialog_title)
        val tvHint = view.findViewById<TextView>(R.id.dialog_hint)
        val tvCancel = view.findViewById<TextView>(R.id.dialog_cancel)
        val tvSure = view.findViewById<TextView>(R.id.dialog_sure)

        // Each text is set as given, so an empty string leaves its view blank but still visible.
        tvTitle.text = title
        tvHint.text = hint
        tvCancel.text = cancel
        tvSure.text = sure

        tvCancel.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(HintDialogCancelConsumer(tvCancel, this))

        tvSure.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(HintDialogSureConsumer(tvSure, this))
        return view
    }

}
