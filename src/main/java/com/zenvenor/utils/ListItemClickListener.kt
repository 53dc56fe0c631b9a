/*
 * Generic form of ListIndexClickListener. A tap on an ActionSheetDialog row dismisses the sheet
 * and hands only list[position] to listener.
 */
package com.zenvenor.utils

import android.content.Context
import android.view.View
import android.widget.AdapterView
import com.flyco.dialog.listener.OnOperItemClickL
import com.flyco.dialog.widget.ActionSheetDialog

internal class ListItemClickListener<T>(private val dialog: ActionSheetDialog,
                                     private val showContext: Context,
                                     private val listener: (T) -> Unit,
                                     private val list: ArrayList<T>) : OnOperItemClickL {
    override fun onOperItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        dialog.dismiss()
        // Rows must line up one to one with list, because a position beyond list.size throws
        // IndexOutOfBoundsException.
        listener(list[position])
    }
}
