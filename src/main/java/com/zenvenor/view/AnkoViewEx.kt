/*
 * Provides Anko DSL builders that create a BannerViewPager from a ViewManager, Context or Activity
 * receiver, apply an optional theme and run the caller's init block on it. The three overloads
 * have the same body and differ only in the receiver that ankoView attaches the pager to. The
 * caller chooses the element type T, and the pager holds BaseViewHolder<T> holders.
 */
package com.zenvenor.view

import android.app.Activity
import android.content.Context
import android.view.ViewManager
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseViewHolder
import org.jetbrains.anko.custom.ankoView

///////////////////////////////////////////////////////////////////////////
// BANNER
///////////////////////////////////////////////////////////////////////////
inline fun <T> ViewManager.bannerViewPager(theme: Int = 0, init: BannerViewPager<T, BaseViewHolder<T>>.() -> Unit = {}): BannerViewPager<T, BaseViewHolder<T>> {
    // The factory gets the Context that ankoView supplies, and init configures the new pager
    // before ankoView attaches and returns it.
    return ankoView({ BannerViewPager(it) }, theme) { init(); }
}

inline fun <T> Context.bannerViewPager(theme: Int = 0, init: BannerViewPager<T, BaseViewHolder<T>>.() -> Unit = {}): BannerViewPager<T, BaseViewHolder<T>> {
    return ankoView({ BannerViewPager(it) }, theme) { init(); }
}

inline fun <T> Activity.bannerViewPager(theme: Int = 0, init: BannerViewPager<T, BaseViewHolder<T>>.() -> Unit = {}): BannerViewPager<T, BaseViewHolder<T>> {
    return ankoView({ BannerViewPager(it) }, theme) { init(); }
}
