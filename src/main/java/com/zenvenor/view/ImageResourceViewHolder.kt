/*
 * Binds each banner page's CommonData to its ImageView, loading the item's img as a rounded image.
 */
package com.zenvenor.view

import android.view.View
import android.widget.ImageView
import com.zenvenor.base.loadRoundedImage
import com.zenvenor.hassan_food.R
import com.zenvenor.model.CommonData
import com.zhpan.bannerview.BaseViewHolder

class ImageResourceViewHolder(itemView: View) : BaseViewHolder<CommonData>(itemView)  {
    override fun bindData(data: CommonData, position: Int, pageSize: Int) {
        // A null img is turned into an empty string, and default_logo2 is passed as the
        // resourceId.
        findView<ImageView>(R.id.item_banner).loadRoundedImage(
            data.img ?: "",
            resourceId = R.mipmap.default_logo2
        )
    }

}
