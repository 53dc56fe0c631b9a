/*
 * Bridges GridPasswordView's password listener to lambdas set in a configuration block; each
 * callback stays null until set, events with no callback set are skipped, and setting one twice
 * keeps the last.
 */
package com.zenvenor.utils

import com.jungly.gridpasswordview.GridPasswordView

open class _OnPasswordChangedListener : GridPasswordView.OnPasswordChangedListener {
    private var _onInputFinish: ((value: String) -> Unit)? = null
    private var _onTextChanged: ((value: String) -> Unit)? = null
    override fun onTextChanged(value: String) {
        _onTextChanged?.invoke(value)
    }

    override fun onInputFinish(value: String) {
        _onInputFinish?.invoke(value)
    }

    fun onTextChanged(listener: ((value: String) -> Unit)) {
        _onTextChanged = listener
    }

    fun onInputFinish(listener: ((value: String) -> Unit)) {
        _onInputFinish = listener
    }
}
