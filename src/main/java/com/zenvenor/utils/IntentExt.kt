/*
 * Reads a string extra, giving empty for a null intent or extra.
 */
package com.zenvenor.utils

import android.content.Intent

fun Intent?.getExtra(name: String) = this?.getStringExtra(name) ?: ""
@JvmName("getExtraOf") fun getExtra(intent: Intent?, name: String) = intent.getExtra(name)
