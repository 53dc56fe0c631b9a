package com.zenvenor.utils

import androidx.viewpager2.widget.ViewPager2

/**
 * The override forwards to the stored lambda; onPageSelected(listener) stores it.
 */
open class _OnPageChangeCallback : ViewPager2.OnPageChangeCallback() {
    private var _onPageSelected: ((position: Int) -> Unit)? = null

    override fun onPageSelected(position: Int) {
        _onPageSelected?.invoke(position)
    }

    fun onPageSelected(listener: (position: Int) -> Unit) {
        _onPageSelected = listener
    }
}
