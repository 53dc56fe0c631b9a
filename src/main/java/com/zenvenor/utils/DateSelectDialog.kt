/*
 * Shows a bottom-sheet picker with up to five wheels for year, month, day, hour and minute, and
 * hands a confirmed choice to DateConfirmClick. onCreateView inflates and styles the wheels, hides
 * trailing columns according to count, and wires the cancel and OK buttons. setUiBeforShow fills
 * the wheels, applies any preset, and keeps the day list the right length for the chosen month and
 * year. setUiBeforShow reads the lateinit wheels, so it needs onCreateView to have run first.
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
import java.util.Calendar
import java.util.concurrent.TimeUnit

class DateSelectDialog (
    internal val hostContext: Context,
    internal val title: String,
    internal val count: Int,
    internal val minYearValue: Int,
    internal val isBeforeLimited: Boolean,
    internal val isAfterLimited: Boolean,
    internal val callback: (year: Int, month: Int, day: Int, hour: Int, minute: Int, time: String) -> Unit,
    internal val maxYearValue: Int,
    internal val isCurrentDate: Boolean,
    internal val initYear: Int,
    internal val initMonth: Int,
    internal val initDay: Int,
    internal val initHour: Int,
    internal val initMinute: Int,
    mContext: Context = hostContext
) : BottomDialog(mContext) {

    /**
     * These wheels are assigned only in onCreateView; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loopYear: LoopView
    lateinit var loopMonth: LoopView
    lateinit var loopDay: LoopView
    lateinit var loopHour: LoopView
    lateinit var loopMinute: LoopView

    override fun onCreateView(): View {
        val mView: View = LayoutInflater.from(hostContext).inflate(R.layout.dialog_select_more, null)
        mView.apply {
            val tv_title = findViewById<TextView>(R.id.tv_dialog_select_title)
            val tv_cancle = findViewById<TextView>(R.id.tv_dialog_select_cancle)
            val tv_ok = findViewById<TextView>(R.id.tv_dialog_select_ok)
            loopYear = findViewById<LoopView>(R.id.lv_dialog_select_year)
            loopMonth = findViewById<LoopView>(R.id.lv_dialog_select_month)
            loopDay = findViewById<LoopView>(R.id.lv_dialog_select_day)
            loopHour = findViewById<LoopView>(R.id.lv_dialog_select_hour)
            loopMinute = findViewById<LoopView>(R.id.lv_dialog_select_minute)
            tv_title.text = title
            loopYear.setTextSize(15f)
            loopMonth.setTextSize(15f)
            loopDay.setTextSize(15f)
            loopHour.setTextSize(15f)
            loopMinute.setTextSize(15f)
            // setting divider color
            loopYear.setDividerColor(
                hostContext.getColorEx(com.zenvenor.common_ui.R.color.divider)
            )
            loopMonth.setDividerColor(
                hostContext.getColorEx(com.zenvenor.common_ui.R.color.divider)
            )
            loopDay.setDividerColor(
                hostContext.getColorEx(com.zenvenor.common_ui.R.color.divider)
            )
            loopHour.setDividerColor(
                hostContext.getColorEx(com.zenvenor.common_ui.R.color.divider)
            )
            loopMinute.setDividerColor(
                hostContext.getColorEx(com.zenvenor.common_ui.R.color.divider)
            )
            // setting not loop
            loopYear.setNotLoop()
            loopMonth.setNotLoop()
            loopDay.setNotLoop()
            loopHour.setNotLoop()
            loopMinute.setNotLoop()
            // set visibility
            when (count) {
                // count is the number of leading columns left visible: 1 shows only year, 2 adds
                // month, 3 adds day, 4 adds hour, and any other value such as 5 or 0 shows all
                // five. Hidden wheels still get items and positions in setUiBeforShow.
                1 -> {
                    loopMonth.visibility = View.GONE
                    loopDay.visibility = View.GONE
                    loopHour.visibility = View.GONE
                    loopMinute.visibility = View.GONE
                }
                2 -> {
                    loopDay.visibility = View.GONE
                    loopHour.visibility = View.GONE
                    loopMinute.visibility = View.GONE
                }
                3 -> {
                    loopHour.visibility = View.GONE
                    loopMinute.visibility = View.GONE
                }
                4 -> {
                    loopMinute.visibility = View.GONE
                }
                else -> {}
            }
            // set button listener
            tv_cancle.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe {
                dismiss()
            }
            // Confirmation goes to DateConfirmClick, which receives both the OK view and this
            // dialog, so it can read the wheels through the dialog's fields.
            tv_ok.clicks().throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(DateConfirmClick(tv_ok, this@DateSelectDialog))
        }
        return mView
    }

    override fun setUiBeforShow() {
        // Wheel positions are zero-based indices: year index is year minus minYearValue, month
        // index is month minus 1, day index is day minus 1, and hour and minute use their own
        // value. For example, with minYearValue 2000, the year 2024 sits at index 24.
        loopYear.setItems(DialogHelper.dateToList(minYearValue, maxYearValue, "%d年"))
        loopMonth.setItems(DialogHelper.dateToList(1, 12, "%d月"))
        loopDay.setItems(DialogHelper.dateToList(1, 31, "%d日"))
        loopHour.setItems(DialogHelper.dateToList(0, 23, "%d时"))
        loopMinute.setItems(DialogHelper.dateToList(0, 59, "%d分"))
        if (isCurrentDate) {
            // Calendar.MONTH already counts January as 0, so it is used as the index as it is,
            // while DAY_OF_MONTH starts at 1 and needs the subtraction. This branch sets no hour
            // or minute.
            loopYear.setInitPosition(Calendar.getInstance()[Calendar.YEAR] - minYearValue)
            loopMonth.setInitPosition(Calendar.getInstance()[Calendar.MONTH])
            loopDay.setInitPosition(Calendar.getInstance()[Calendar.DAY_OF_MONTH] - 1)
        } else {
            // Presets apply only when all five init values are non-negative, so a single -1 leaves
            // every wheel unset. initMonth is used directly as an index (0 is the first month),
            // while initDay is one-based.
            if (initYear > -1 && initMonth > -1 && initDay > -1 && initHour > -1 && initMinute > -1) {
                loopYear.setInitPosition(initYear - minYearValue)
                loopMonth.setInitPosition(initMonth)
                loopDay.setInitPosition(initDay - 1)
                loopHour.setInitPosition(initHour)
                loopMinute.setInitPosition(initMinute)
            }
        }
        // These lists hold the 31-day and 30-day months; any month in neither list, which means
        // February, goes through the leap-year test instead.
        val listBig: List<Int> = listOf(1, 3, 5, 7, 8, 10, 12)
        val listLittle: List<Int> = listOf(4, 6, 9, 11)
        // Rebuilds the day list for the newly selected month, using the selected year for
        // February. It runs once at once too, so a preset month gets its day count unscrolled.
        val onMonth = LoopView.OnItemSelectedListener {
            val _month = loopMonth.selectedItem + 1
            if (listBig.contains(_month)) {
                loopDay.setItems(DialogHelper.dateToList(1, 31, "%d日"))
            } else if (listLittle.contains(_month)) {
                loopDay.setItems(DialogHelper.dateToList(1, 30, "%d日"))
                // Index 30 is day 31, which a 30-day month lacks, so the selection moves to index
                // 29 (day 30).
                if (loopDay.selectedItem == 30) {
                    loopDay.setCurrentPosition(29)
                }
            } else {
                // This is the Gregorian leap-year rule: a year divisible by 4 but not by 100, or
                // any year divisible by 400. For example, 2024 and 2000 give 29 days, and 1900
                // gives 28.
                if ((loopYear.selectedItem + minYearValue) % 4 == 0 && (loopYear.selectedItem + minYearValue) % 100 != 0 || (loopYear.selectedItem + minYearValue) % 400 == 0) {
                    loopDay.setItems(DialogHelper.dateToList(1, 29, "%d日"))
                    if (loopDay.selectedItem >= 29) {
                        loopDay.setCurrentPosition(28)
                    }
                } else {
                    loopDay.setItems(DialogHelper.dateToList(1, 28, "%d日"))
                    if (loopDay.selectedItem >= 28) {
                        loopDay.setCurrentPosition(27)
                    }
                }
            }
        }
        loopMonth.setListener(onMonth)
        // This call reads loopMonth.selectedItem, so it must come after the position presets
        // above.
        onMonth.onItemSelected(loopMonth.selectedItem)
        // The year matters only for February; in the 31-day and 30-day branches the same list is
        // set again. For example, moving from 2024 to 2023 with February 29 selected (index 28)
        // drops the selection to index 27, February 28.
        loopYear.setListener {
            val _year = loopYear.selectedItem + minYearValue
            if (listBig.contains(loopMonth.selectedItem + 1)) {
                loopDay.setItems(DialogHelper.dateToList(1, 31, "%d日"))
            } else if (listLittle.contains(loopMonth.selectedItem + 1)) {
                loopDay.setItems(DialogHelper.dateToList(1, 30, "%d日"))
            } else {
                if (_year % 4 == 0 && _year % 100 != 0 || _year % 400 == 0) {
                    loopDay.setItems(DialogHelper.dateToList(1, 29, "%d日"))
                } else {
                    loopDay.setItems(DialogHelper.dateToList(1, 28, "%d日"))
                    if (loopDay.selectedItem == 28) {
                        loopDay.setCurrentPosition(27)
                    }
                }
            }
        }
    }
}
