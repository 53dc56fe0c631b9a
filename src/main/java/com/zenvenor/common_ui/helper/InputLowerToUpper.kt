/*
 * Maps each letter a to z to the same index in A to Z. Only the display changes, and the text
 * itself keeps its lower case.
 */
package com.zenvenor.common_ui.helper

import android.text.method.ReplacementTransformationMethod

/**
 * 输入的小写字母显示为大写
 */
class InputLowerToUpper : ReplacementTransformationMethod() {
    override fun getOriginal() = CharArray(26) { 'a' + it }

    override fun getReplacement() = CharArray(26) { 'A' + it }
}
