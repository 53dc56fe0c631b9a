package com.zenvenor.fragment

import com.zenvenor.hassan_food.R
import com.zenvenor.model.GoodsData

import net.idik.lib.slimadapter.SlimInjector
import net.idik.lib.slimadapter.viewinjector.IViewInjector

// Binds one goods row: struck-through original price, cover image and the add-to-cart button
class ListItemInjector(private val fragment: MainTwoFragment) : SlimInjector<GoodsData> {
    /**
     * New actions are made on every bind so each one captures this row's current item, since views
     * get recycled.
     */
    override fun onInject(data: GoodsData, injector: IViewInjector<*>) {
        injector.with(R.id.item_two_old, StrikePriceAction(data))
            .with(R.id.item_two_img, ImageAction(data))
            .clicked(R.id.item_two_add, AddToCartClickListener(fragment, data))
    }
}
