package com.zenvenor.utils

/**
 * Default listener that ignores the three names and three codes.
 */
internal object CityDialogNoOp : (String, String, String, String, String,String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String,p4: String, p5: String,p6: String) {
    }
}
