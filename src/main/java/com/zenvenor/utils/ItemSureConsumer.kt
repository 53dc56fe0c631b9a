/*
 * Handles a throttled confirm click from ItemDialog by dismissing it, then passing the wheel's
 * selected position and the item at that position to listener.
 */
package com.zenvenor.utils

import android.view.View
import io.reactivex.functions.Consumer

internal class ItemSureConsumer(private val clickedView: View,
                                private val dialog: ItemDialog) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        dialog.dismiss()
        dialog.listener(dialog.loopView.selectedItem, dialog.items[dialog.loopView.selectedItem])
    }
}
