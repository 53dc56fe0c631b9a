package com.zenvenor.utils

import android.app.Activity

/**
 * The default hint reads "loading...".
 */
fun Activity.showLoadingDialog(hint: String = "加载中...") {
    DialogHelper.showDialog(this, hint)
}

/**
 * Takes no activity, so dismissal goes only through DialogHelper.
 */
fun Activity.cancelLoadingDialog() {
    DialogHelper.dismissDialog()
}
