// Stand-in for GlideImageView: an ImageView that loads URLs through Glide.
package com.sunfusheng

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide

open class GlideImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    fun load(url: String, placeholderResId: Int) {
        Glide.with(context).load(url).placeholder(placeholderResId).error(placeholderResId).into(this)
    }

    fun loadCircle(url: String, placeholderResId: Int) {
        Glide.with(context).load(url).placeholder(placeholderResId).error(placeholderResId).circleCrop().into(this)
    }
}
