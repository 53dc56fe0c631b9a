/*
 * Collects the app's dialog entry points in one object. Activity extensions show and hide one
 * shared progress dialog. Context extensions build action-sheet lists, a parameter bottom sheet
 * and the app's custom dialogs, passing each caller's callbacks into them. Every Kotlin extension
 * has a plain twin with its own JVM name so Java code can pass the context as an ordinary
 * argument. The progress dialog is held by the library rather than here, so showing a new one
 * first dismisses whatever is up.
 */
package com.zenvenor.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.zenvenor.common_ui.base.getColorEx
import com.zenvenor.common_ui.view.FullyLinearLayoutManager
import com.zenvenor.model.AreaData
import com.allen.library.R
import com.flyco.dialog.entity.DialogMenuItem
import com.flyco.dialog.widget.ActionSheetDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding3.view.clicks
import com.maning.mndialoglibrary.MProgressDialog
import com.maning.mndialoglibrary.config.MDialogConfig

import me.jessyan.autosize.AutoSizeCompat

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import net.idik.lib.slimadapter.SlimAdapter

/**
 * Shows the shared progress dialog with the given hint; calling it again replaces the current one
 * instead of stacking a second.
 */
fun Activity.showLoadingDialog(hint: String = "加载中...") {
    DialogHelper.showDialog(this, hint)
}

/**
 * Does nothing when no progress dialog is up, because dismissDialog checks first.
 */
fun Activity.cancelLoadingDialog() {
    DialogHelper.dismissDialog()
}
/**
 * These need their own JVM names because the extension functions above also compile to static
 * methods taking an Activity, and the two Java signatures would otherwise clash.
 */
@JvmName("showLoadingDialogFor") fun showLoadingDialog(activity: Activity, hint: String = "加载中...") = activity.showLoadingDialog(hint)
@JvmName("cancelLoadingDialogFor") fun cancelLoadingDialog(activity: Activity) = activity.cancelLoadingDialog()

object DialogHelper {
    // Dismissing first keeps at most one progress dialog on screen; the config lets the back key
    // cancel it but ignores taps outside.
    fun showDialog(context: Context, hint: String = "") {
        dismissDialog()
        MProgressDialog.showProgress(context, hint,
                MDialogConfig.Builder().isCancelable(true).isCanceledOnTouchOutside(false).build())
    }

    fun dismissDialog() {
        if (MProgressDialog.isShowing()) {
            MProgressDialog.dismissProgress()
        }
    }

    //dialog适配
    fun adjustAutoSize(context: Context): Context {
        // Each getResources call on the returned wrapper re-runs the width-based AutoSize
        // conversion against a 360 design width before returning the resources, so views inflated
        // through it get that density even if it was reset in between.
        return object : ContextWrapper(context) {
            override fun getResources(): Resources {
                AutoSizeCompat.autoConvertDensityBaseOnWidth(super.getResources(), 360f)
                return super.getResources()
            }
        }
    }

    // Index-based variant: the callback takes an Int and a String, and the item array goes to
    // ListIndexClickListener along with the sheet and context. The title is hidden, rows are 45
    // high with 15-size text and 0.5 dividers, and layout animation is off.
    fun Context.showListDialog(params: Array<String>, listener: (Int, String) -> Unit) {
        ActionSheetDialog(this, params, null).apply {
            isTitleShow(false)
            lvBgColor(getColorEx(this@showListDialog, R.color.white))
            itemTextColor(getColorEx(this@showListDialog, com.zenvenor.common_ui.R.color.black))
            itemHeight(45F)
            itemTextSize(15F)
            dividerHeight(0.5f)
            dividerColor(getColorEx(this@showListDialog, com.zenvenor.common_ui.R.color.divider))
            cancelText(getColorEx(this@showListDialog, com.zenvenor.common_ui.R.color.light))
            cancelTextSize(15F)
            layoutAnimation(null)
            show()
            setOnOperItemClickL(ListIndexClickListener(
                    this, this@showListDialog, listener, params))
        }
    }

    // Same styling as the overload above, but built from DialogMenuItem entries, which
    // ListItemClickListener receives together with a callback taking one DialogMenuItem.
    fun Context.showListDialog(list: ArrayList<DialogMenuItem>, listener: (DialogMenuItem) -> Unit) {
        ActionSheetDialog(this, list, null).apply {
            isTitleShow(false)
            lvBgColor(getColorEx(this@showListDialog, R.color.white))
            itemTextColor(getColorEx(this@showListDialog, com.zenvenor.common_ui.R.color.black))
            itemHeight(45F)
            itemTextSize(15F)
            dividerHeight(0.5f)
            dividerColor(getColorEx(this@showListDialog, com.zenvenor.common_ui.R.color.divider))
            cancelText(getColorEx(this@showListDialog, com.zenvenor.common_ui.R.color.light))
            cancelTextSize(15F)
            layoutAnimation(null)
            show()
            setOnOperItemClickL(ListItemClickListener(
                    this, this@showListDialog, listener, list))
        }
    }

    fun Context.showPayDialog(onFinished: (String) -> Unit) {
        PayDialog(this, onFinished).apply {
            setCanceledOnTouchOutside(false)
        }.show()
    }
    // A member extension on Context compiles to a method with the same parameters as these twins,
    // so each twin needs a distinct JVM name.
    @JvmName("showPayDialogIn") fun showPayDialog(context: Context, onFinished: (String) -> Unit) = context.showPayDialog(onFinished)
    @JvmName("showParamDialogIn") fun showParamDialog(context: Context, items: List<Pair<String, String>>) = context.showParamDialog(items)

    fun Context.showParamDialog(items: List<Pair<String, String>>) {
        val dialog: BottomSheetDialog = BottomSheetDialog(this,
                com.zenvenor.common_ui.R.style.BottomSheetDialogStyle)
        val view = LayoutInflater.from(this).inflate(com.zenvenor.hassan_food.R.layout.dialog_param_list, null).apply {
            // Only the first OK tap in any one-second window reaches ParamDismissConsumer.
            findViewById<View>(com.zenvenor.hassan_food.R.id.bt_ok).let { button ->
                button.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS)
                        .subscribe(ParamDismissConsumer(button, dialog))
            }
            // Each pair is flattened into one "first,second" string, so ("a", "b") becomes "a,b",
            // because the adapter registers String rows only.
            val recycler = findViewById<RecyclerView>(com.zenvenor.hassan_food.R.id.dialog_list).apply {
                isNestedScrollingEnabled = false
                layoutManager = FullyLinearLayoutManager(this@showParamDialog)
                adapter = SlimAdapter.create()
                        .register<String>(com.zenvenor.hassan_food.R.layout.item_param_list, ParamItemInjector)
            }
            (recycler.adapter as SlimAdapter).updateData(items.map { "${it.first},${it.second}" })
        }

        dialog.apply {
            setContentView(view)
            // view.parent exists only after setContentView has placed the view in the sheet's
            // container, so the behavior must be looked up after that call.
            val mBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(view.parent as View)
            mBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            show()
        }
    }

    // The arguments reach CarDialog in that class's own order (type comes before price), so edits
    // here must follow its constructor. Taps outside do not close it.
    fun Context.showCarDialog(url: String,
                              price: String, orginPrice: String, way: String = "购物车",
                              unit: String = "默认", type: String = "single",
                              hint: String = "加入购物车", onResult: (String) -> Unit = {}) {
        CarDialog(this, url, type, price, orginPrice, unit, hint, way, onResult).apply {
            setCanceledOnTouchOutside(false)
        }.show()
    }
    @JvmName("showCarDialogIn") fun showCarDialog(context: Context, url: String, price: String, orginPrice: String, way: String = "购物车", unit: String = "默认",
                      type: String = "single", hint: String = "加入购物车", onResult: (String) -> Unit = {}) = context.showCarDialog(url, price, orginPrice, way, unit, type, hint, onResult)

    fun Context.showQRcodeDialog(hint: String = "使用微信扫描进入店铺即可下单",
                                 url: String = "", name: String = "", code: String = "", type: String = "",
                                 listener: (String) -> Unit = {}) {
        QRcodeDialog(this, hint, name, code, type, url).apply {
            setCanceledOnTouchOutside(false)
        }.show()
    }
    // A null listener from Java becomes an empty lambda.
    @JvmName("showQRcodeDialogIn") fun showQRcodeDialog(context: Context, hint: String = "使用微信扫描进入店铺即可下单", url: String = "", name: String = "", code: String = "",
                         type: String = "", listener: ((String) -> Unit)? = null) = context.showQRcodeDialog(hint, url, name, code, type, listener ?: {})

    // A null cancel label falls back to the same default as an omitted one. isForced is passed to
    // HintKeyListener, and when true it also stops taps outside from closing the dialog.
    fun Context.showHintDialog(title: String = "温馨提示",
                               hint: String = "", cancel: String? = "取消", sure: String = "确定",
                               isForced: Boolean = false,
                               onCancel: () -> Unit = {},
                               onSure: () -> Unit = {}) {
        HintDialog(this, title, hint, cancel ?: "取消", sure, onCancel, onSure).apply {
            setOnKeyListener(HintKeyListener(isForced))
            setCanceledOnTouchOutside(!isForced)
        }.show()
    }
    @JvmName("showHintDialogIn") fun showHintDialog(context: Context, title: String = "温馨提示", hint: String = "", cancel: String? = "取消", sure: String = "确定",
                       isForced: Boolean = false, onCancel: () -> Unit = {}, onSure: () -> Unit = {}) = context.showHintDialog(title, hint, cancel, sure, isForced, onCancel, onSure)

    fun Context.showFirstDialog(onCancel: () -> Unit = {},
                                onSure: () -> Unit = {}) {
        // Taps outside never close this dialog, and its key events go to FirstDialogKeyListener.
        FirstDialog(this, onCancel, onSure).apply {
            setOnKeyListener(FirstDialogKeyListener)
            setCanceledOnTouchOutside(false)
        }.show()
    }
    @JvmName("showFirstDialogIn") fun showFirstDialog(context: Context, onCancel: () -> Unit = {}, onSure: () -> Unit = {}) = context.showFirstDialog(onCancel, onSure)

    fun Context.showItemDialog(title: String = "请选择", index: Int = -1, items: List<String>,
                               listener: (Int, String) -> Unit = { _, _ -> }) {
        ItemDialog(this, title, listener, items, index).show()
    }

    // Init fields default to -1 and the year range to 1900–2100. DateSelectDialog takes these
    // values in an order unlike this parameter list, so keep the two in step.
    fun Context.showDateDialog(minYearValue: Int = 1900, maxYearValue: Int = 2100,
                               count: Int = 5, title: String = "请选择",
                               initYear: Int = -1, initMonth: Int = -1, initDay: Int = -1,
                               initHour: Int = -1, initMinute: Int = -1,
                               isCurrentDate: Boolean = true,
                               isBeforeLimited: Boolean = false,
                               isAfterLimited: Boolean = false,
                               callback: (Int, Int, Int, Int, Int, String) -> Unit = { _, _, _, _, _, _ -> }) {
        DateSelectDialog(this, title, count, minYearValue, isBeforeLimited, isAfterLimited, callback,
                maxYearValue, isCurrentDate, initYear, initMonth, initDay, initHour, initMinute).show()
    }

    fun Context.showCityDialog(title: String? = "请选择", list: List<AreaData> = ArrayList(),
                               defaultProvince: String = "", defaultCity: String = "", defaultArea: String = "",
                               listener: (String, String, String, String, String, String) -> Unit = { _, _, _, _, _, _ -> }) {
        // An empty area list shows nothing, and the listener is never called.
        if (list.isEmpty()) {
            return
        }
        // Of the six values CityDialog reports, the last three are dropped. The caller's listener
        // receives the province, city and area names first, then their three codes, in that order.
        CityDialog(this, title ?: "请选择", list.toMutableList(), { p, c, a, _, _, _ -> listener(p.name, c.name, a.name, p.code, c.code, a.code) }, defaultProvince, defaultCity, defaultArea).show()
    }

    // Builds the inclusive range min..max as strings, applying format when given: min 1, max 3
    // with "%02d" gives "01", "02", "03", and with no format gives "1", "2", "3". If max is below
    // min, the range is empty and so is the result.
    internal fun dateToList(min: Int, max: Int, format: String?): List<String> {
        return mutableListOf<String>().apply {
            (0 until (max - min + 1)).forEach {
                add((min + it).run { if (format != null) String.format(format, min + it) else "${min + it}" })
            }
        }

    }
}
