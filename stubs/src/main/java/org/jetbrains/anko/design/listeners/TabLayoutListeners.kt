// Stand-in for Anko design: a TabLayout listener whose callbacks are set as lambdas.
package org.jetbrains.anko.design.listeners

import com.google.android.material.tabs.TabLayout

class __TabLayout_OnTabSelectedListener : TabLayout.OnTabSelectedListener {
    private var _onTabSelected: ((TabLayout.Tab?) -> Unit)? = null

    override fun onTabSelected(tab: TabLayout.Tab?) {
        _onTabSelected?.invoke(tab)
    }

    fun onTabSelected(listener: (TabLayout.Tab?) -> Unit) {
        _onTabSelected = listener
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}
    override fun onTabReselected(tab: TabLayout.Tab?) {}
}
