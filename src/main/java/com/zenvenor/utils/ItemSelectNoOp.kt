/*
 * A shared do-nothing listener for (Int, String) callbacks such as ItemDialog's, ignoring both
 * index and content.
 */
package com.zenvenor.utils

internal object ItemSelectNoOp : (Int, String) -> Unit {

    override fun invoke(index: Int, content: String) {
    }
}
