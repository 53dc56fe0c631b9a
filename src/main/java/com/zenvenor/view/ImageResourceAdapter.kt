/*
 * Banner adapter for CommonData items. It inflates item_banner_img and passes binding to
 * ImageResourceViewHolder.
 */
package com.zenvenor.view

import android.view.View
import com.zenvenor.hassan_food.R
import com.zenvenor.model.CommonData
import com.zhpan.bannerview.BaseBannerAdapter

class ImageResourceAdapter : BaseBannerAdapter<CommonData, ImageResourceViewHolder>() {

    override fun onBind(holder: ImageResourceViewHolder, data: CommonData?, position: Int, pageSize: Int) {
        // A null item throws a NullPointerException here instead of being skipped.
        holder.bindData(data!!, position, pageSize)
    }

    override fun createViewHolder(itemView: View, viewType: Int): ImageResourceViewHolder {
        return ImageResourceViewHolder(itemView)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_banner_img
    }
}
