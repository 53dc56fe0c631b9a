/*
 * Closes a material BottomSheetDialog each time the click stream it is subscribed to emits, and
 * does nothing else.
 */
package com.zenvenor.utils

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.functions.Consumer

internal class ParamDismissConsumer(private val clickedView: View,
                                    private val dialog: BottomSheetDialog) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        dialog.dismiss()
    }
}
