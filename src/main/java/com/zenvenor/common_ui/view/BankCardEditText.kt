/*
 * An EditText that regroups digits into blocks of four after every edit and gives the text without
 * spaces through rawText.
 */
package com.zenvenor.common_ui.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * 银行卡号输入框：输入时每4位数字加一个空格，rawText为去掉空格后的卡号
 */
class BankCardEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    val rawText: String?
        get() = text?.toString()?.replace(" ", "")

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // setText fires afterTextChanged again, but that pass finds the text already
                // grouped, so the check stops the recursion. For example, "12345" becomes "1234
                // 5".
                val grouped = s.toString().replace(" ", "").chunked(4).joinToString(" ")
                if (grouped != s.toString()) {
                    setText(grouped)
                    // The cursor moves to the end after every regroup, even when the edit was in
                    // the middle.
                    setSelection(grouped.length)
                }
            }
        })
    }
}
