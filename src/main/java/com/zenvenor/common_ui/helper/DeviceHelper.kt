package com.zenvenor.common_ui.helper

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * 获取手机IMEI，如果手机无IMEI号，则返回androidID作为IMEI号
 *
 * 需要权限:    <uses-permission android:name="android.permission.READ_PHONE_STATE"/>
 *
 * @return IMEI or androidID
 */
fun Context.getIMEI(): String {
    // Devices without a phone radio, such as Wi-Fi-only tablets, skip TelephonyManager and report
    // ANDROID_ID.
    return if (isPhone()) {
        getDeviceIdIMEI()
    } else {
        getAndroidId()
    }
}


/**
 * 手机是否有通信功能
 */
fun Context.isPhone(): Boolean {
    val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
}

/**
 * 获取设备IMEI，取不到时返回AndroidID
 */
fun Context.getDeviceIdIMEI(): String {
    val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // deviceId can be null, or refused with a SecurityException (Android 10 and later), so ANDROID_ID is returned instead.
    return (try { tm.deviceId } catch (e: SecurityException) { null }) ?: Settings.Secure.getString(
        applicationContext.contentResolver,
        Settings.Secure.ANDROID_ID
    )
}

fun Context.getAndroidId(): String {
    return Settings.Secure.getString(
        contentResolver,
        Settings.Secure.ANDROID_ID
    )
}
