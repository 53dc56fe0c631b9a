/*
 * Bridges the picture selector's result listener to lambdas for result and cancel; each stays null
 * until set, events with no callback set are ignored, and a later setter call replaces the earlier
 * lambda.
 */
package com.zenvenor.utils

import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener

open class _OnResultCallbackListener<T : LocalMedia> : OnResultCallbackListener<T> {
    private var _onCancel: (() -> Unit)? = null
    private var _onResult: ((result: List<T>) -> Unit)? = null
    override fun onResult(result: List<T>) {
        _onResult?.invoke(result)
    }

    override fun onCancel() {
        _onCancel?.invoke()
    }

    fun onResult(listener: ((result: List<T>) -> Unit)) {
        _onResult = listener
    }

    fun onCancel(listener: () -> Unit) {
        _onCancel = listener
    }
}
