/*
 * Validates bank card numbers by digit count and the Luhn checksum.
 */
package com.zenvenor.common_ui.helper

object BankcardHelper {
    /**
     * 银行卡号校验：12-19 位数字（可含空格），且通过 Luhn 校验
     */
    @JvmStatic
    fun checkBankCard(card: String?): Boolean {
        val number = card?.replace(" ", "") ?: return false
        if (!number.matches(Regex("\\d{12,19}"))) return false
        // Digits are read from the right, and every second one is doubled, minus 9 if over 9; for
        // example, 8 becomes 16, then 7.
        val sum = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }
}
