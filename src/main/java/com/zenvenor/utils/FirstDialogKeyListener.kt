/*
 * Swallows the Back key on any dialog it is attached to; every other key passes through unhandled.
 */
package com.zenvenor.utils

import android.content.DialogInterface
import android.view.KeyEvent

internal object FirstDialogKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
