/*
 * Limits input by a weighted length in which characters with code 128 or above count as 2.
 */
package com.zenvenor.common_ui.helper

import android.text.InputFilter
import android.text.Spanned

/**
 * 名称长度限制：汉字等非 ASCII 字符算 2 个长度，其余算 1 个，总长不超过 max
 */
class NameLengthFilter(private val max: Int) : InputFilter {

    private fun CharSequence.nameLength() = length + count { it.code >= 128 }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // keep is the room left once the replaced range is removed. For example, with max 10 and
        // dest "ab中" (weight 4), inserting leaves 6.
        val keep = max - (dest.nameLength() - dest.subSequence(dstart, dend).nameLength())
        var length = 0
        for (i in start until end) {
            length += if (source[i].code < 128) 1 else 2
            // 超出部分截掉
            if (length > keep) return source.subSequence(start, i)
        }
        // null accepts the whole source unchanged.
        return null
    }
}
