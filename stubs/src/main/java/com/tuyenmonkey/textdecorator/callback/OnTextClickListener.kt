// Stand-in for TextDecorator: called with the tapped phrase.
package com.tuyenmonkey.textdecorator.callback

import android.view.View

interface OnTextClickListener {
    fun onClick(view: View?, text: String?)
}
