/*
 * Adds a tab selection listener configured through a block; because it adds rather than sets, each
 * call registers another listener.
 */
package com.zenvenor.utils

import com.google.android.material.tabs.TabLayout

import org.jetbrains.anko.design.listeners.__TabLayout_OnTabSelectedListener

fun TabLayout.onTabSelectedListener(init: __TabLayout_OnTabSelectedListener.() -> Unit) {
    __TabLayout_OnTabSelectedListener().apply(init).run {
        addOnTabSelectedListener(this)
    }
}
