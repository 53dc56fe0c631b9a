/*
 * A shared do-nothing callback that matches the () -> Unit type of HintDialog's onSure.
 */
package com.zenvenor.utils

internal object HintDialogSureNoOp : () -> Unit {

    override fun invoke() {
    }
}
