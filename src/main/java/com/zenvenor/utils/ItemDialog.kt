/*
 * Builds a bottom dialog with a title and a single LoopView wheel of strings, hiding the other
 * four wheels in the shared layout. onCreateView builds the views and wires the buttons, and
 * setUiBeforShow fills the wheel with items and moves it to index. loopView is lateinit, so
 * setUiBeforShow works only after onCreateView has assigned it. Cancel only dismisses, while
 * confirm goes through ItemSureConsumer, which passes the selected position and its string to
 * listener.
 */
package com.zenvenor.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenvenor.base.BottomDialog
import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.hassan_food.R
import com.jakewharton.rxbinding3.view.clicks
import com.weigan.loopview.LoopView
import java.util.concurrent.TimeUnit

internal class ItemDialog(private val hostContext: Context,
                          private val title: String,
                          val listener: (Int, String) -> Unit,
                          val items: List<String>,
                          private val index: Int,
                          context: Context = hostContext)
    : BottomDialog(context) {


    /**
     * Not private, so ItemSureConsumer can read selectedItem. Reading it before onCreateView
     * throws UninitializedPropertyAccessException.
     */
    lateinit var loopView: LoopView

    override fun onCreateView(): View {
        val view = LayoutInflater.from(hostContext).inflate(R.layout.dialog_select_more, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_select_title)
        val tvCancel = view.findViewById<TextView>(R.id.tv_dialog_select_cancle)
        val tvSure = view.findViewById<TextView>(R.id.tv_dialog_select_ok)
        loopView = view.findViewById(R.id.lv_dialog_select_year)
        // The layout holds five wheels and only the one with the year id is used, so the rest are
        // set to GONE to take no space.
        view.findViewById<View>(R.id.lv_dialog_select_month).visibility = View.GONE
        view.findViewById<View>(R.id.lv_dialog_select_day).visibility = View.GONE
        view.findViewById<View>(R.id.lv_dialog_select_hour).visibility = View.GONE
        view.findViewById<View>(R.id.lv_dialog_select_minute).visibility = View.GONE

        tvTitle.text = title

        loopView.setTextSize(15f)
        loopView.setDividerColor(hostContext.getColorEx(com.zenvenor.common_ui.R.color.divider))
        loopView.setNotLoop()

        tvCancel.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(ItemCancelConsumer(tvCancel, this))

        tvSure.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(ItemSureConsumer(tvSure, this))

        return view
    }

    override fun setUiBeforShow() {
        loopView.setItems(items)
        // A negative index starts at position 0, so -1 becomes 0, while an index at or beyond
        // items.size is passed on unchanged.
        loopView.setInitPosition(if(index < 0) 0 else index)
    }
}
