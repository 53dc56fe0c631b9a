/*
 * Handles a throttled confirm click from FirstDialog by dismissing the dialog first and then
 * running its onSure callback.
 */
package com.zenvenor.utils

import android.view.View
import io.reactivex.functions.Consumer

internal class FirstDialogSureConsumer(private val clickedView: View,
                                       private val dialog: FirstDialog) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        dialog.dismiss()
        dialog.onSure()
    }
}
