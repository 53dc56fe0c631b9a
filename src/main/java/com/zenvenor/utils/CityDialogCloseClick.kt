package com.zenvenor.utils

import android.view.View
import io.reactivex.functions.Consumer

/**
 * description：点击取消地址dialog
 */
class CityDialogCloseClick<T>(private val clickedView: View?,
                              private val dialog: CityDialog) : Consumer<Unit>{

    /**
     * Closes without calling the listener; clickedView is not used.
     */
    override fun accept(t: Unit?) {
        dialog.dismiss()
    }
}
