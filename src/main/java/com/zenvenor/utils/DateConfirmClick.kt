/*
 * Turns the wheel positions of a DateSelectDialog into a picked date and time, optionally clamps
 * it to today, formats it as text and passes both to the dialog's callback. Wheel indices become
 * values as follows: the year adds minYearValue, the month and day add 1, and the hour and minute
 * are used as they are. When isBeforeLimited or isAfterLimited is set, picks in the current year
 * that fall before or after today are moved to today. count then chooses the text format, after
 * which the dialog is dismissed and callback receives the clamped numbers and the text.
 */
package com.zenvenor.utils

import android.view.View
import io.reactivex.functions.Consumer
import java.util.Calendar

/**
 * dialog is nullable but is dereferenced with !! throughout, so a null dialog throws
 * NullPointerException on the first emission.
 */
class DateConfirmClick(var view: View, var dialog: DateSelectDialog?) : Consumer<Unit> {
    override fun accept(t: Unit?) {
        // Year index 3 gives minYearValue plus 3. Month and day index 0 give 1, so selectMonth and
        // selectDay are one-based.
        val selectYear = dialog!!.loopYear.selectedItem + dialog!!.minYearValue
        var selectMonth =  dialog!!.loopMonth.selectedItem + 1
        var selectDay = dialog!!.loopDay.selectedItem + 1
        val selectHour = dialog!!.loopHour.selectedItem
        val selectMinute = dialog!!.loopMinute.selectedItem


        val cal = Calendar.getInstance()
        val currentYear = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so currentMonth+1 is what gets compared with the one-based
        // selectMonth below.
        val currentMonth = cal.get(Calendar.MONTH)
        var currentDay = cal.get(Calendar.DAY_OF_MONTH)

        //今年内选择的日期早于今天时，调整为今天
        if (dialog!!.isBeforeLimited&&selectYear==currentYear){
            if(selectMonth<currentMonth+1){
                selectDay=currentDay
                selectMonth=currentMonth+1
            }
            if(selectMonth==currentMonth+1&&selectDay<currentDay){
                selectDay=currentDay
            }

        }
        //今年内选择的日期晚于今天时，调整为今天
        if (dialog!!.isAfterLimited&&selectYear==currentYear){
            if(selectMonth>currentMonth+1){
                selectDay=currentDay
                selectMonth=currentMonth+1
            }

            if(selectMonth==currentMonth+1&&selectDay>currentDay){
                selectDay=currentDay
            }
        }


        var time = ""
        // count selects the format. 1 gives the year followed by 年, 2 gives year-month, and 3
        // gives year-month-day. 4 adds the hour followed by 时, and any other value gives
        // year-month-day hour:minute. Month, day, hour and minute get a leading 0 when below 10,
        // except the hour in format 4.
        when (dialog!!.count) {
            1 -> time = selectYear.toString() + "年"
            // Month 3 gives a -03 suffix, while month 11 gives -11.
            2 -> time = if (selectMonth < 10)
                "$selectYear-0$selectMonth"
            else
                "$selectYear-$selectMonth"
            // Month and day are padded independently, so month 3 and day 12 give -03-12.
            3 -> time = if (selectMonth < 10 && selectDay < 10)
                    "$selectYear-0$selectMonth-0$selectDay"
                else
                    if (selectMonth < 10 && selectDay >= 10)
                        "$selectYear-0$selectMonth-$selectDay"
                    else
                        if (selectMonth >= 10 && selectDay < 10)
                            "$selectYear-$selectMonth-0$selectDay"
                        else
                            "$selectYear-$selectMonth-$selectDay"

            // The hour is written without a leading zero here, so hour 7 gives " 7时".
            4 -> time = if (selectMonth < 10 && selectDay < 10)
                    "$selectYear-0$selectMonth-0$selectDay $selectHour" + "时"
                else
                    if (selectMonth < 10 && selectDay >= 10)
                        "$selectYear-0$selectMonth-$selectDay $selectHour" + "时"
                    else
                        if (selectMonth >= 10 && selectDay < 10)
                            "$selectYear-$selectMonth-0$selectDay $selectHour" + "时"
                        else
                            "$selectYear-$selectMonth-$selectDay $selectHour" + "时"
            else -> {
                //时分
                if (selectMonth < 10 && selectDay < 10 && selectHour < 10 && selectMinute < 10)
                    // The sixteen branches cover every mix of month, day, hour and minute being
                    // below 10 or not, padding each small value with 0. For example, month 3, day
                    // 12, hour 9 and minute 5 give -03-12 09:05.
                    time = "$selectYear-0$selectMonth-0$selectDay 0$selectHour:0$selectMinute"
                else
                    if (selectMonth < 10 && selectDay < 10 && selectHour < 10 && selectMinute >= 10)
                        time = "$selectYear-0$selectMonth-0$selectDay 0$selectHour:$selectMinute"
                    else
                        if (selectMonth < 10 && selectDay < 10 && selectHour >= 10 && selectMinute < 10)
                            time = "$selectYear-0$selectMonth-0$selectDay $selectHour:0$selectMinute"
                        else
                            if (selectMonth < 10 && selectDay < 10 && selectHour >= 10 && selectMinute >= 10)
                                time = "$selectYear-0$selectMonth-0$selectDay $selectHour:$selectMinute"
                            else
                                if (selectMonth < 10 && selectDay >= 10 && selectHour < 10 && selectMinute < 10)
                                    time = "$selectYear-0$selectMonth-$selectDay 0$selectHour:0$selectMinute"
                                else
                                    if (selectMonth < 10 && selectDay >= 10 && selectHour < 10 && selectMinute >= 10)
                                        time = "$selectYear-0$selectMonth-$selectDay 0$selectHour:$selectMinute"
                                    else
                                        if (selectMonth < 10 && selectDay >= 10 && selectHour >= 10 && selectMinute < 10)
                                            time = "$selectYear-0$selectMonth-$selectDay $selectHour:0$selectMinute"
                                        else
                                            if (selectMonth < 10 && selectDay >= 10 && selectHour >= 10 && selectMinute >= 10)
                                                time = "$selectYear-0$selectMonth-$selectDay $selectHour:$selectMinute"
                                            else
                                                if (selectMonth >= 10 && selectDay < 10 && selectHour < 10 && selectMinute < 10)
                                                    time = "$selectYear-$selectMonth-0$selectDay 0$selectHour:0$selectMinute"
                                                else
                                                    if (selectMonth >= 10 && selectDay < 10 && selectHour < 10 && selectMinute >= 10)
                                                        time = "$selectYear-$selectMonth-0$selectDay 0$selectHour:$selectMinute"
                                                    else
                                                        if (selectMonth >= 10 && selectDay < 10 && selectHour >= 10 && selectMinute < 10)
                                                            time = "$selectYear-$selectMonth-0$selectDay $selectHour:0$selectMinute"
                                                        else
                                                            if (selectMonth >= 10 && selectDay < 10 && selectHour >= 10 && selectMinute >= 10)
                                                                time =
                                                                    "$selectYear-$selectMonth-0$selectDay $selectHour:$selectMinute"
                                                            else
                                                                if (selectMonth >= 10 && selectDay >= 10 && selectHour < 10 && selectMinute < 10)
                                                                    time =
                                                                        "$selectYear-$selectMonth-$selectDay 0$selectHour:0$selectMinute"
                                                                else
                                                                    if (selectMonth >= 10 && selectDay >= 10 && selectHour < 10 && selectMinute >= 10)
                                                                        time =
                                                                            "$selectYear-$selectMonth-$selectDay 0$selectHour:$selectMinute"
                                                                    else
                                                                        if (selectMonth >= 10 && selectDay >= 10 && selectHour >= 10 && selectMinute < 10)
                                                                            time =
                                                                                "$selectYear-$selectMonth-$selectDay $selectHour:0$selectMinute"
                                                                        else
                                                                            if (selectMonth >= 10 && selectDay >= 10 && selectHour >= 10 && selectMinute >= 10)
                                                                                time =
                                                                                    "$selectYear-$selectMonth-$selectDay $selectHour:$selectMinute"
            }
        }

        // The dialog is dismissed before the callback runs. The callback receives the clamped
        // month and day, not the raw wheel positions.
        dialog!!.dismiss()
        dialog!!.callback.invoke(selectYear, selectMonth, selectDay, selectHour, selectMinute, time)
    }
}
