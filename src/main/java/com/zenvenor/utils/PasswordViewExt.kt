/*
 * Builds a password listener from a block of callback setters and installs it on the view.
 */
package com.zenvenor.utils

import com.jungly.gridpasswordview.GridPasswordView

fun GridPasswordView.setOnChangedListener(listener: _OnPasswordChangedListener.() -> Unit) {
    _OnPasswordChangedListener().apply { listener() }.run {
        setOnPasswordChangedListener(this)
    }
}
