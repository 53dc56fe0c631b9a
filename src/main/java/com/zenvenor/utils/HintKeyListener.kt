package com.zenvenor.utils

import android.content.DialogInterface
import android.view.KeyEvent

// Swallows the back key while the dialog is forced
internal class HintKeyListener(private val isForced: Boolean) : DialogInterface.OnKeyListener {
    override fun onKey(di: DialogInterface?, i: Int, event: KeyEvent?): Boolean {
        // Non-back keys always return false, leaving them to the dialog's default handling.
        return if (i == KeyEvent.KEYCODE_BACK) {
            isForced
        } else {
            false
        }
    }
}
