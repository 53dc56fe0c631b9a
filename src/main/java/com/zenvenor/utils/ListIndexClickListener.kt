/*
 * Handles a tap on an ActionSheetDialog row by dismissing the sheet and passing the row position,
 * together with the params entry at that position, to listener.
 */
package com.zenvenor.utils

import android.content.Context
import android.view.View
import android.widget.AdapterView
import com.flyco.dialog.listener.OnOperItemClickL
import com.flyco.dialog.widget.ActionSheetDialog

internal class ListIndexClickListener(private val dialog: ActionSheetDialog,
                                      private val showContext: Context,
                                      private val listener: (Int, String) -> Unit,
                                      private val params: Array<String>) : OnOperItemClickL {
    override fun onOperItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        dialog.dismiss()
        // position indexes params directly, so the sheet's rows must come from params in the same
        // order, and tapping row 2 passes (2, params[2]).
        listener(position, params[position])
    }
}
