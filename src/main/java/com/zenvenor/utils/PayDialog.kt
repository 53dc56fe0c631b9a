/*
 * Shows a bottom-sheet password dialog. It inflates a password grid, starts input shortly after
 * creation, and once every cell is filled it closes and hands the entered string to onFinished.
 * Back only closes the sheet; forget closes it and starts SettingForgetActivity from payContext.
 */
package com.zenvenor.utils

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import com.zenvenor.base.BottomDialog
import com.zenvenor.hassan_food.R
import com.zenvenor.hassan_food.mine.SettingForgetActivity
import com.jakewharton.rxbinding3.view.clicks
import com.jungly.gridpasswordview.GridPasswordView
import java.util.concurrent.TimeUnit

class PayDialog(
    private val payContext: Context,
    private val onFinished: (String) -> Unit,
    context: Context = payContext
) : BottomDialog(context) {

    override fun onCreateView(): View? {
        val view = LayoutInflater.from(payContext).inflate(R.layout.dialog_pay_pwd, null)

        val gridPasswordView = view.findViewById<GridPasswordView>(R.id.dialog_pwd)
        gridPasswordView.setOnChangedListener {
            onInputFinish {
                dismiss()
                // onFinished runs on the main thread 500 ms after dismiss, so the sheet starts
                // closing before the callback sees the password.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ onFinished.invoke(it) }, 500L)
            }
        }

        // A simulated tap 300 ms after creation starts input without the user touching the grid.
        gridPasswordView.postDelayed({ gridPasswordView.performClick() }, 300L)

        view.findViewById<View>(R.id.dialog_back).clicks()
            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
            .subscribe { dismiss() }

        view.findViewById<View>(R.id.dialog_forget).clicks()
            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
            .subscribe {
                dismiss()
                payContext.startActivity(Intent(payContext, SettingForgetActivity::class.java))
            }

        return view
    }
}
