package com.zenvenor.common_ui.helper

import android.content.Context

/**
 * The app's versionName from its manifest.
 */
val Context.version: String
    get() = packageManager.getPackageInfo(packageName, 0).versionName
