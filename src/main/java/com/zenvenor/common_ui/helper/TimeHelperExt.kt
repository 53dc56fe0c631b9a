/*
 * Null-safe extension wrappers that return an empty string, or false, for null or empty input and
 * otherwise pass date parsing, formatting and comparison to TimeHelper with default patterns.
 */
package com.zenvenor.common_ui.helper

/**
 * Parses the string into a long using sFormat, then formats that long with formatGMTUnixTime and
 * eFormat.
 */
fun String?.toFormatString(sFormat: String = "yyyy-MM-dd'T'HH:mm:ss", eFormat: String = "yyyy-MM-dd HH:mm:ss"): String {
    return if (isNullOrEmpty()) ""
    else TimeHelper.formatGMTUnixTime(
        TimeHelper.getInstance().stringToLong(sFormat, this),
        eFormat
    )
}

fun String?.toFormat(sFormat: String = "yyyy-MM-dd HH:mm:ss", eFormat: String = "yyyy-MM-dd"): String {
    return if (isNullOrEmpty()) "" else
        TimeHelper.getInstance().stringToString(sFormat, eFormat, this)
}

fun Long?.getTimeString(format: String = "yyyy-MM-dd HH:mm:ss"): String {
    return if (this == null) "" else TimeHelper.getInstance().getSecondFormatedDateTime(format, this)
}
fun getTimeString(time: Long, format: String = "yyyy-MM-dd HH:mm:ss") = time.getTimeString(format)

fun String?.getTimeString(format: String = "yyyy-MM-dd HH:mm:ss"): String {
    return if (isNullOrEmpty()) ""
    else TimeHelper.getInstance().getSecondFormatedDateTime(format, toNotLong())
}

/**
 * Returns false when either string is empty, so TimeHelper.isBefore only ever receives non-empty
 * values.
 */
fun String?.isBefore(end: String, format: String = "yyyy-MM-dd"): Boolean {
    return !isNullOrEmpty() &&
            end.isNotEmpty() &&
            TimeHelper.getInstance().isBefore(this, end, format)
}
