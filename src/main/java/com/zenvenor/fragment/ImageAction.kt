/*
 * Loads only the first comma-separated entry of the item's image field, scaled, as a rounded image
 * into the row's ImageView.
 */
package com.zenvenor.fragment

import android.view.View
import android.widget.ImageView

import com.zenvenor.base.loadRoundedImage
import com.zenvenor.model.GoodsData
import com.zenvenor.oss.scaleImage

import net.idik.lib.slimadapter.viewinjector.IViewInjector

class ImageAction(private val data: GoodsData) : IViewInjector.Action<View> {
    override fun action(view: View) {
        (view as ImageView).loadRoundedImage(
            data.goodimg.split(",")[0].scaleImage())
    }
}
