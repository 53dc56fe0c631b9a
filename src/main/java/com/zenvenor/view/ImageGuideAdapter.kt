/*
 * Banner adapter whose items are drawable resource ids rather than URLs. It uses the same
 * item_banner_img layout, and Glide loads each id straight into the page's item_banner ImageView.
 */
package com.zenvenor.view

import android.view.View
import android.widget.ImageView
import com.zenvenor.hassan_food.R
import com.bumptech.glide.Glide
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

class ImageGuideAdapter : BaseBannerAdapter<Int, BaseViewHolder<Int>>() {
    override fun onBind(holder: BaseViewHolder<Int>, data: Int, position: Int, pageSize: Int) {
        holder.bindData(data, position, pageSize)
    }

    override fun createViewHolder(itemView: View, viewType: Int): BaseViewHolder<Int> {
        return object : BaseViewHolder<Int>(itemView) {
            override fun bindData(data: Int, position: Int, pageSize: Int) {
                //绑定控件
                val mImageView = findView<ImageView>(R.id.item_banner)
                //加载图片
                Glide.with(mImageView.context)
                    .load(data)
                    .into(mImageView)
            }
        }
    }

    override fun getLayoutId(viewType: Int): Int {
        // The layout is shared with ImageAdapter.
        return R.layout.item_banner_img
    }
}
