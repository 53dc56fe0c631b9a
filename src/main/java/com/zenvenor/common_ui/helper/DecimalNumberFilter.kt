package com.zenvenor.common_ui.helper

import android.text.InputFilter
import android.text.Spanned

/**
 * 两位小数的限制
 */
class DecimalNumberFilter(): InputFilter {

    /// 限制小数点后两位。
    private val decimalNumber: Int = 2

    /**
     * Returning "" drops the typed text; returning source keeps it.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        val sourceStr = source.toString()
        val destStr = dest.toString()
        val result: CharSequence
        if (sourceStr == "") {
            // 删除等特殊字符，直接返回
            result = ""
        } else if (destStr == "0" && sourceStr != ".") {
            // 如果第一个数字为0，第二个不为"."，不允许continue输入。
            result = ""
        }

        else if (sourceStr == "." && destStr == "") {
            // 首位为 . 的处理
            result = "0."

        } else if (sourceStr == "0" && destStr == ""){
            // 解决首位为0 的小数点处理
            result = "0."
        }
        else if (destStr.contains(".")) {
            // Refuses input past the dot once two places are there, wherever the cursor is: "1.23"
            // refuses a digit at 3 or 4. Edits before the dot, and replacing a selected place, pass.
            if (dstart > destStr.indexOf(".") && destStr.length - (dend - dstart) - destStr.indexOf(".") > decimalNumber) {
                // 已经存在小数点的情况下,只能输入小数点后两位
                result = ""
            } else {
                // 在小数点之前不做处理，仅处理小数点后的位数
                result = source
            }
        } else {
            result = source
        }
        return result
    }
}
