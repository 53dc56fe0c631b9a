/*
 * Rx click consumer that closes its DateSelectDialog on every emission.
 */
package com.zenvenor.utils

import android.view.View
import io.reactivex.functions.Consumer

class DateCancelClick(var view: View, var dialog: DateSelectDialog) : Consumer<Unit> {
    override fun accept(t: Unit?) {
        dialog.dismiss()
    }
}
