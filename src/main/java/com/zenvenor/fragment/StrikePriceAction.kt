/*
 * Shows the item's original price in a row's TextView as "¥ " plus the value formatted by
 * formatDecimalWhenHave, struck through.
 */
package com.zenvenor.fragment

import android.graphics.Paint
import android.view.View
import android.widget.TextView

import com.zenvenor.common_ui.helper.formatDecimalWhenHave
import com.zenvenor.model.GoodsData

import net.idik.lib.slimadapter.viewinjector.IViewInjector

/**
 * The bound view must be a TextView; any other view makes the cast throw.
 */
class StrikePriceAction(private val data: GoodsData) : IViewInjector.Action<View> {
    override fun action(view: View) {
        (view as TextView).run {
            // Strike-through is added to the paint's other flags, such as anti-aliasing.
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            text = "¥ ${formatDecimalWhenHave(data.orgprice)}"
        }
    }
}
