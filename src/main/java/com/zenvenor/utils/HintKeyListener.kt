package com.zenvenor.utils

import android.content.DialogInterface
import android.view.KeyEvent

// Swallows the back key while the dialog is forced
internal class HintKeyListener(private val isForced: Boolean) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Non-back keys always return false, leaving them to the dialog's default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            isForced
        } else {
            false
        }
    }
}
