package com.zenvenor.common_ui.helper

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.widget.TextView

import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * Uses the device's default locale, so the result can vary by locale.
 */
fun TextView?.toUpperCase() = this.textString().toUpperCase(Locale.getDefault())
/**
 * A null view and null text both give "".
 */
fun TextView?.textString() = this?.text?.toString() ?: ""
val TextView?.textString: String get() = textString()
@JvmName("textStringOf") fun textString(tv: TextView?) = tv.textString()
fun TextView?.trimString() = this?.text?.trimString() ?: ""
@JvmName("trimStringOf") fun trimString(tv: TextView?) = tv.trimString()
fun TextView?.trimStartString() = this?.text?.trimStartString() ?: ""
fun TextView?.trimEndString() = this?.text?.trimEndString() ?: ""
fun TextView?.trimToUpperCase() = this?.text?.trimToUpperCase() ?: ""

/**
 * Null or empty gives ""; otherwise whitespace is trimmed and the result is copied into a String.
 */
fun CharSequence?.trimString() = if (this.isNullOrEmpty()) "" else this.trim().toString()
fun CharSequence?.trimStartString() = if (this.isNullOrEmpty()) "" else this.trimStart().toString()
fun CharSequence?.trimEndString() = if (this.isNullOrEmpty()) "" else this.trimEnd().toString()
fun CharSequence?.trimToUpperCase() = if (this.isNullOrEmpty()) "" else this.trim().toString().toUpperCase(Locale.getDefault())

fun CharSequence?.toTextInt() = this.toString().toNotInt()
fun CharSequence?.toTextLong() = this.toString().toNotLong()
fun CharSequence?.toTextFloat() = this.toString().toNotFloat()
fun CharSequence?.toTextDouble() = this.toString().toNotDouble()

fun String?.toNotInt(): Int {
    // Only null or "" map to 0; text such as "12a" makes parseInt throw NumberFormatException.
    return if (this.isNullOrEmpty()) 0 else Integer.parseInt(this)
}

fun String?.toNotLong(): Long {
    return if (this.isNullOrEmpty()) 0 else this.toLong()
}
@JvmName("toNotLongOf") fun toNotLong(s: String?) = s.toNotLong()

fun String?.toNotFloat(): Float {
    return if (this.isNullOrEmpty()) "0".toFloat() else this.toFloat()
}

fun String?.toNotDouble(): Double {
    return if (this.isNullOrEmpty()) "0".toDouble() else this.toDouble()
}
@JvmName("toNotDoubleOf") fun toNotDouble(s: String?) = s.toNotDouble()

fun fromHtmlEx(source: String): Spanned {
    // The flags overload of Html.fromHtml exists from API 24 (N); older devices use the
    // single-argument form.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(source)
    }
}

fun <T : JSONObject> T?.optNotNull(name: String, defaultValue: String = ""): String {
    // isNull is true for a missing key and for JSON null, so both return defaultValue; any other
    // value is turned into a string, so 5 becomes "5".
    return if (this == null || this.isNull(name))
        defaultValue
    else
        this.optString(name, defaultValue)
}

fun <T : JSONObject> T?.optNotEmpty(name: String, defaultValue: String): String {
    var value = defaultValue
    if (this != null && !this.isNull(name)) {
        val optValue = this.optString(name)
        // Unlike optNotNull, an empty string value also falls back to defaultValue.
        if (optValue.isNullOrEmpty()) return defaultValue
        value = this.optString(name, defaultValue)
    }
    return value
}

fun String?.nameReplaceWithStar(): String {
    // The lookbehind needs one preceding CJK character, or two when the length is over 3, and the
    // {0} lookahead always matches. A three-character name keeps one character ("X**") and a
    // four-character name keeps two ("XY**").
    return if (this.isNullOrEmpty()) "" else this.replaceAction("(?<=[\\u4e00-\\u9fa5]{${if (this.length > 3) "2" else "1"}})[\\u4e00-\\u9fa5](?=[\\u4e00-\\u9fa5]{0})")
}

fun String?.phoneReplaceWithStar(): String {
    // A digit is starred when 3 digits come before it and 4 come after: "12345678901" becomes
    // "123****8901". Shorter text comes back unchanged.
    return if (this.isNullOrEmpty()) "" else if (this.length >= 7) this.replaceAction("(?<=\\d{3})\\d(?=\\d{4})") else this
}

fun String?.idCardReplaceWithStar(): String {
    // Keeps the first four and last four digits.
    return if (this.isNullOrEmpty()) "" else if (this.length >= 8) this.replaceAction("(?<=\\d{4})\\d(?=\\d{4})") else this
}

fun String?.bankCardReplaceWithStar(): String {
    // The zero-length lookbehind always matches, so only the last four digits stay visible:
    // "1234567890" becomes "******7890".
    return if (this.isNullOrEmpty()) "" else if (this.length >= 4) this.replaceAction("(?<=\\d{0})\\d(?=\\d{4})") else this
}

fun String?.bankCardReplaceHeaderWithStar(): String {
    return if (this.isNullOrEmpty()) "" else if (this.length >= 10) this.replaceAction("(?<=\\d{6})\\d(?=\\d{4})") else this
}

fun String?.replaceAction(regular: String): String {
    return if (this.isNullOrEmpty()) "" else Pattern.compile(regular).matcher(this).replaceAll("*")
}

fun CharSequence?.isNumeric(): Boolean {
    return if (this != null && this.isNotEmpty()) {
        // An optional minus, then digits, then an optional fraction with at least one digit.
        // "-1.5" passes; "1." and ".5" fail.
        val pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?")
        pattern.matcher(this).matches()
    } else false
}

fun CharSequence?.isPasswordWithAndNumber(): Boolean {
    return if (this != null && this.isNotEmpty()) {
        // The lookaheads reject text that is all digits or all letters, so 6–20 ASCII characters
        // mixing both are needed: "abc123" passes and "abcdef" fails.
        val pattern = Pattern.compile("^(?!\\d+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{6,20}\$")
        pattern.matcher(this).matches()
    } else false
}
@JvmName("isPasswordWithAndNumberOf") fun isPasswordWithAndNumber(cs: CharSequence?) = cs.isPasswordWithAndNumber()

fun CharSequence?.isCarNumber(): Boolean {
    return if (this != null && this.isNotEmpty() && this.length >= 6) {
        //普通车、新能源车、警车、使馆车、领馆车、武警车、军车
        val pattern = Pattern.compile("^(([京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼](([A-HJ-Z][A-HJ-NP-Z0-9]{5})|([A-HJ-Z](([DF][A-HJ-NP-Z0-9][0-9]{4})|([0-9]{5}[DF])))|([A-HJ-Z][A-D0-9][0-9]{3}警)))|([0-9]{6}使)|((([沪粤川云桂鄂陕蒙藏黑辽渝]A)|鲁B|闽D|蒙E|蒙H)[0-9]{4}领)|(WJ[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼·•][0-9]{4}[TDSHBXJ0-9])|([VKHBSLJNGCE][A-DJ-PR-TVY][0-9]{5}))\$")
        pattern.matcher(this).matches()
    } else false
}

fun CharSequence?.isMobile(): Boolean {
    // Only 11-character input reaches the pattern, which needs one of the listed prefixes followed
    // by eight digits.
    return if (this != null && this.isNotEmpty() && this.length == 11) {
        val pattern = Pattern.compile("^((1[3|5|8][0-9])|(14[5|7])|(16[6])|(17[0|1|3|5|6|7|8])|(19[0|2|6|7|8|9]))\\d{8}\$")
        pattern.matcher(this).matches()
    } else false
}

fun CharSequence?.isFax(): Boolean {
    return if (this != null && this.isNotEmpty()) {
        // Accepts a bare 7–8 digit number, or a 3–4 digit area code starting with 0, then a hyphen
        // and 7–8 digits, as in "010-12345678".
        val pattern = Pattern.compile("^((\\d{7,8})|(0\\d{2,3}-\\d{7,8}))\$")
        pattern.matcher(this).matches()
    } else false
}

fun CharSequence?.isTel(): Boolean {
    return if (this != null && this.isNotEmpty()) {
        // Adds 400-xxx-xxxx numbers and 11-digit numbers starting with 1 and then 3–9.
        val pattern = Pattern.compile("^((\\d{7,8})|(0\\d{2,3}-\\d{7,8})|(400-\\d{3}-\\d{4})|(1[3456789]\\d{9}))\$")
        pattern.matcher(this).matches()
    } else false
}

fun CharSequence?.isEmail(): Boolean {
    return if (this != null && this.isNotEmpty()) {
        val pattern = Pattern.compile("^\\s*\\w+(?:\\.?[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*\$")
        pattern.matcher(this).matches()
    } else false
}

fun CharSequence?.isWeb(): Boolean {
    return if (this != null && this.isNotEmpty()) {
        // matches() must cover the whole text, so any CJK character or whitespace fails it, and
        // one of the listed suffixes must follow a dot.
        val pattern = Pattern.compile("(http://|ftp://|https://|www)?[^\u4e00-\u9fa5\\s]*?\\.(com|net|cn|me|tw|fr)[^\u4e00-\u9fa5\\s]*")
        pattern.matcher(this).matches()
    } else false
}
@JvmName("isWebOf") fun isWeb(cs: CharSequence?) = cs.isWeb()

fun String?.encodeUnicode(): String {
    return if (this.isNullOrEmpty()) ""
    else {
        val sb = StringBuilder()
        this.toCharArray().forEach {
            sb.append("\\u").append(Integer.toHexString(it.toInt()).padStart(4, '0'))
        }
        sb.toString()
    }
}

fun String?.decodeUnicode(): String {
    return if (this.isNullOrEmpty()) ""
    else {
        val sb = StringBuilder()
        var i = 0
        // 输入以 \u 开头，逐段取出 \u 之后的十六进制码
        while (i > -1) {
            // Skips the two marker characters and parses the text up to the next marker as hex.
            // When indexOf returns -1, the rest of the string is read and the loop ends.
            val start = i + 2
            i = this.indexOf("\\u", start)
            sb.append(this.substring(start, if (i == -1) this.length else i).toInt(16).toChar())
        }
        sb.toString()
    }
}

fun Double?.formatDecimal(): String {
    return if (this == null)
        // Always two fraction digits and no grouping, with the locale's decimal separator: 2.5
        // gives "2.50" and null gives "0.00".
        DecimalFormat("########0.00").format(0.00)
    else
        DecimalFormat("########0.00").format(this.toDouble())
}
@JvmName("formatDecimalOf") fun formatDecimal(d: Double?) = d.formatDecimal()

fun Double?.formatDecimalWhenHave(): String {
    return if (this == null)
        // The optional digits drop trailing zeros: 2.50 gives "2.5" and 3.0 gives "3".
        DecimalFormat("########0.##").format(0.00)
    else
        DecimalFormat("########0.##").format(this.toDouble())
}

fun String?.formatDecimal(): String {
    return if (this.isNullOrEmpty())
        DecimalFormat("########0.00").format("0.00".toNotDouble())
    else
        DecimalFormat("########0.00").format(this.toNotDouble())
}
@JvmName("formatDecimalOf") fun formatDecimal(s: String?) = s.formatDecimal()

fun String?.formatDecimalWhenHave(): String {
    return if (this.isNullOrEmpty())
        DecimalFormat("########0.##").format("0".toNotDouble())
    else
        DecimalFormat("########0.##").format(this.toNotDouble())
}
@JvmName("formatDecimalWhenHaveOf") fun formatDecimalWhenHave(s: String?) = s.formatDecimalWhenHave()

fun String?.formatInteger(): String {
    return if (this.isNullOrEmpty())
        // DecimalFormat rounds half-even by default, so "2.5" gives "2" and "3.5" gives "4".
        DecimalFormat("########0").format("0".toNotDouble())
    else
        DecimalFormat("########0").format(this.toNotDouble())
}

fun String?.formatNumber(): String {
    return if (this.isNullOrEmpty())
        ""
    else
        (if (this.contains(".")) DecimalFormat("###,##0.00") else DecimalFormat("###,###,###")).format(this.toDouble())
}
