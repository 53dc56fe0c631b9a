/*
 * Six-argument callback of the date dialog's result shape that ignores every argument.
 */
package com.zenvenor.utils

import kotlin.jvm.functions.Function6

internal object DateDialogNoOp : Function6<Int, Int, Int, Int, Int, String, Unit> {
    // 默认回调，不处理选择结果
    override fun invoke(year: Int, month: Int, day: Int, hour: Int, minute: Int, time: String) {

    }
}
