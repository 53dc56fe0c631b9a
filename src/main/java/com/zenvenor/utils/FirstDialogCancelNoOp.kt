/*
 * Does nothing when invoked; one shared instance serves as an empty () -> Unit action.
 */
package com.zenvenor.utils

internal object FirstDialogCancelNoOp : () -> Unit {
    override fun invoke() {}
}
