/*
 * Pins a BaseDialog to the bottom at full screen width. widthScale(1f) runs before super.onCreate
 * because the base applies the width there.
 */
package com.zenvenor.base

import android.content.Context
import android.os.Bundle
import android.view.Gravity

/**
 * 底部弹窗：贴底、全屏宽
 */
abstract class BottomDialog(context: Context) : BaseDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        widthScale(1f)
        super.onCreate(savedInstanceState)
        window?.setGravity(Gravity.BOTTOM)
    }
}
