/*
 * Binds one string entry into the title and content views of a SlimAdapter row.
 */
package com.zenvenor.utils

import com.zenvenor.hassan_food.R
import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

internal object ParamItemInjector : SlimInjector<String> {
    // Each entry is "title,content"
    override fun onInject(data: String, injector: IViewInjector<*>) {
        // The split happens on every comma, so "A,B,C" shows A and B and drops C, and an entry
        // with no comma throws at list[1].
        val list = data.split(",")
        injector.text(R.id.item_param_title, list[0])
                .text(R.id.item_param_content, list[1])
    }
}
