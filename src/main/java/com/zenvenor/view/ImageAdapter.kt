/*
 * Banner adapter for image URL strings. Each page inflates item_banner_img and shows the string,
 * after scaleImage(750, 750), in its item_banner ImageView through loadImage.
 */
package com.zenvenor.view

import android.view.View
import android.widget.ImageView
import com.zenvenor.base.loadImage
import com.zenvenor.hassan_food.R
import com.zenvenor.oss.scaleImage
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

class ImageAdapter : BaseBannerAdapter<String, BaseViewHolder<String>>() {

    override fun onBind(holder: BaseViewHolder<String>, data: String, position: Int, pageSize: Int) {
        holder.bindData(data, position, pageSize)
    }

    override fun createViewHolder(itemView: View, viewType: Int): BaseViewHolder<String> {
        return object : BaseViewHolder<String>(itemView) {
            override fun bindData(data: String, position: Int, pageSize: Int) {
                // loadImage gets the scaled URL together with the default_logo1 mipmap resource.
                findView<ImageView>(R.id.item_banner).loadImage(data.scaleImage(750, 750), R.mipmap.default_logo1)
            }
        }
    }

    override fun getLayoutId(viewType: Int): Int {
        // Every view type uses this one layout, and it must contain an ImageView with id
        // item_banner.
        return R.layout.item_banner_img
    }
}
