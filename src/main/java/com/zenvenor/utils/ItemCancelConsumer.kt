/*
 * Handles a throttled cancel click from ItemDialog by dismissing it without calling the dialog's
 * listener.
 */
package com.zenvenor.utils

import android.view.View
import io.reactivex.functions.Consumer

internal class ItemCancelConsumer(private val clickedView: View,
                                  private val dialog: ItemDialog) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        dialog.dismiss()
    }
}
