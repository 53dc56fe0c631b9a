// Stand-in for MNDialog: one shared progress dialog showing a spinner and a message.
package com.maning.mndialoglibrary

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.maning.mndialoglibrary.config.MDialogConfig

object MProgressDialog {
    private var dialog: Dialog? = null

    @JvmStatic
    fun showProgress(context: Context, msg: String, config: MDialogConfig) {
        dismissProgress()
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(context))
            if (msg.isNotEmpty()) addView(TextView(context).apply { text = msg; setPadding(pad, 0, 0, 0) })
        }
        // This stub applies only the config's two cancel flags, while MNDialog also styles the
        // dialog from the config.
        dialog = Dialog(context).apply {
            setContentView(content)
            setCancelable(config.cancelable)
            setCanceledOnTouchOutside(config.canceledOnTouchOutside)
            show()
        }
    }

    @JvmStatic
    fun isShowing() = dialog?.isShowing == true

    @JvmStatic
    fun dismissProgress() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
