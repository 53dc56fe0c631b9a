package com.zenvenor.utils

/**
 * Shared no-op callback for places that require a () -> Unit.
 */
internal object FirstDialogEmptyAction2 : () -> Unit {
    override fun invoke() {}
}
