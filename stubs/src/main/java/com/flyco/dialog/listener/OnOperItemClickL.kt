// Stand-in for FlycoDialog: the action sheet's item click listener.
package com.flyco.dialog.listener

import android.view.View
import android.widget.AdapterView

interface OnOperItemClickL {
    fun onOperItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
}
