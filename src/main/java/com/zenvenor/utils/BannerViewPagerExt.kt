package com.zenvenor.utils

import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseViewHolder

/**
 * Configures a page change callback with [listener], then registers it on this banner.
 */
inline fun <T, VH : BaseViewHolder<T>> BannerViewPager<T, VH>.registerOnPageChanged(listener: _OnPageChangeCallback.() -> Unit) {
    val callback = _OnPageChangeCallback()
    // Configure before registering, so the banner only ever holds a fully set-up callback.
    listener(callback)
    registerOnPageChangeCallback(callback)
}
