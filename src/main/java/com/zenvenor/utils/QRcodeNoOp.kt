package com.zenvenor.utils

/**
 * One shared instance, usable wherever a (String) -> Unit is expected.
 */
object QRcodeNoOp : (String) -> Unit {

    // Default callback that ignores the result
    override fun invoke(result: String) {
    }
}
