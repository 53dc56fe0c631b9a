/*
 * Validates 18-character ID numbers by format, by a real birth date from characters 6 to 13, and
 * by a weighted checksum.
 */
package com.zenvenor.common_ui.helper

import java.text.SimpleDateFormat
import java.util.Locale

object CommonUtil {
    private val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val checkCodes = "10X98765432"

    /**
     * 18 位身份证号校验：前 17 位为数字、出生日期有效且不晚于今天、末位校验码正确（x 不分大小写）
     */
    @JvmStatic
    fun IDCardValidate(id: String): Boolean {
        val card = id.trim().uppercase(Locale.ROOT)
        if (!card.matches(Regex("\\d{17}[\\dX]"))) return false
        val birth = try {
            // Non-lenient parsing rejects dates such as 20230230 instead of rolling them into
            // March.
            SimpleDateFormat("yyyyMMdd", Locale.CHINA).apply { isLenient = false }.parse(card.substring(6, 14))
        } catch (e: Exception) {
            null
        } ?: return false
        if (card.substring(6, 10).toInt() < 1900 || birth.time > System.currentTimeMillis()) return false
        val sum = (0 until 17).sumOf { (card[it] - '0') * weights[it] }
        // The weighted sum mod 11 picks the expected last character from checkCodes. For example,
        // a remainder of 2 expects X.
        return checkCodes[sum % 11] == card[17]
    }
}
