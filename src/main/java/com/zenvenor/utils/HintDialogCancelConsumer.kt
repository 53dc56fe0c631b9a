/*
 * Handles a throttled cancel click from HintDialog by dismissing the dialog first and then running
 * its onCancel callback.
 */
package com.zenvenor.utils

import android.view.View
import io.reactivex.functions.Consumer

internal class HintDialogCancelConsumer(private val clickedView: View,
                                        private val dialog: HintDialog) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        dialog.dismiss()
        dialog.onCancel()
    }
}
