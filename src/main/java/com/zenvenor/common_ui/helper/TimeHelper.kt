/*
 * A singleton of date helpers built on SimpleDateFormat with the China locale, using the device's
 * default time zone. Strings go through parse and millisecond values through formatGMTUnixTime,
 * and both create a new formatter on every call. Month, year and offset helpers read a yyyy-MM-dd
 * date through calendar().
 */
package com.zenvenor.common_ui.helper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 时间工具，时间值为毫秒（getSecondFormatedDateTime 为秒）
 */
class TimeHelper private constructor() {

    /**
     * Throws ParseException when the text does not match the format.
     */
    private fun parse(format: String, date: String): Date = SimpleDateFormat(format, Locale.CHINA).parse(date)!!

    /**
     * Only the date part is parsed, so the time of day is midnight.
     */
    private fun calendar(date: String) = Calendar.getInstance().apply { time = parse("yyyy-MM-dd", date) }

    fun stringToLong(format: String, date: String): Long = parse(format, date).time

    fun stringToString(sFormat: String, eFormat: String, date: String): String =
        formatGMTUnixTime(stringToLong(sFormat, date), eFormat)

    // time 为秒（服务器时间戳）
    fun getSecondFormatedDateTime(format: String, time: Long): String = formatGMTUnixTime(time * 1000, format)

    /**
     * Equal instants return false.
     */
    fun isBefore(start: String, end: String, format: String): Boolean = parse(format, start).before(parse(format, end))

    fun getNowTime(format: String): String = formatGMTUnixTime(System.currentTimeMillis(), format)

    // 本月第一天 yyyy-MM-dd
    val dayOfMonthFirst: String
        get() = formatGMTUnixTime(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis, "yyyy-MM-dd")

    fun getYearOfDate(date: String): String = calendar(date).get(Calendar.YEAR).toString()

    /**
     * Calendar months are zero-based, so March gives 2 + 1, which is "3", with no padding.
     */
    fun getMonthOfDate(date: String): String = (calendar(date).get(Calendar.MONTH) + 1).toString()

    // date（yyyy-MM-dd）之后第 n 个月的同一天
    fun getAfterMonth(date: String, n: Int): String =
        formatGMTUnixTime(calendar(date).apply { add(Calendar.MONTH, n) }.timeInMillis, "yyyy-MM-dd")

    companion object {
        private val instance = TimeHelper()

        @JvmStatic
        fun getInstance() = instance

        // A new formatter per call means callers share no SimpleDateFormat state.
        @JvmStatic
        fun formatGMTUnixTime(time: Long, format: String): String = SimpleDateFormat(format, Locale.CHINA).format(Date(time))

        // 秒数 -> mm:ss
        @JvmStatic
        fun formatTimeClock(seconds: Long): String = String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
