package com.zenvenor.utils

import kotlin.jvm.functions.Function6

/**
 * As an object, one shared instance serves every caller that uses it.
 */
internal object DateDialogCallback : Function6<Int, Int, Int, Int, Int, String, Unit> {
    // 默认回调，不处理选择结果
    override fun invoke(p1: Int, p2: Int, p3: Int, p4: Int, p5: Int, p6: String) {

    }
}
