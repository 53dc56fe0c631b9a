/*
 * Glide-based ImageView extension functions load a URL with a placeholder or error drawable,
 * optionally centre-cropped, rounded or preceded by a thumbnail. Each call starts a new Glide
 * request on the view's context and targets the receiver, so a later call replaces the earlier
 * load. The GlideImageView functions only pass their arguments to that view's own loaders.
 */
package com.zenvenor.base

import android.widget.ImageView

import com.zenvenor.common_ui.helper.dp2px
import com.zenvenor.hassan_food.R
import com.zenvenor.view.CenterCropRoundCornerTransform
import com.bumptech.glide.Glide
import com.sunfusheng.GlideImageView
import com.sunfusheng.transformation.BlurTransformation

/**
 * @Description  ImageView扩展函数
 */
fun ImageView.loadImage(
    url: String,
    resourceId: Int = R.mipmap.default_logo
) = Glide.with(context).load(url).centerCrop().placeholder(resourceId).error(resourceId).into(this)
fun ImageView.loadImageNoTransform(
    url: String,
    resourceId: Int = R.mipmap.default_logo
) = Glide.with(context).load(url).placeholder(resourceId).error(resourceId).into(this)

/**
 * The thumbnail is the same URL at 10% size, and no placeholder is set, so nothing is shown until
 * the thumbnail or error image arrives.
 */
fun ImageView.loadThumbImage(
    url: String,
    resourceId: Int = R.mipmap.default_logo
) = Glide.with(context).load(url).centerCrop().error(resourceId).thumbnail(0.1F).into(this)

fun ImageView.loadThumbImage(
    url: String,
    thumbUrl: String = "",
    resourceId: Int = R.mipmap.default_logo
) = Glide.with(context).load(url).centerCrop().error(resourceId).apply {
        // With thumbUrl empty no thumbnail is requested; otherwise that URL is loaded blurred with
        // radius 5 and shown until the full image is ready.
        if (thumbUrl.isNotEmpty()) {
            thumbnail(Glide.with(context).load(thumbUrl).transform(BlurTransformation(context,5)))
        }
    }
    .into(this)

/**
 * radius is in dp and converted with dp2px; the default resource goes through the same rounding as
 * the thumbnail, so it serves as a rounded placeholder, and no error drawable is set.
 */
fun ImageView.loadRoundedImage(
    url: String,
    radius: Float = 8f,
    resourceId: Int = R.mipmap.default_logo
) = Glide.with(context).load(url).transform(CenterCropRoundCornerTransform(dp2px(radius)))
    .thumbnail(Glide.with(context).load(resourceId).transform(CenterCropRoundCornerTransform(dp2px(radius))))
    .into(this)

fun GlideImageView.loadCircleImage(
    url: String,
    resourceId: Int = R.mipmap.icon_default
) { loadCircle(url, resourceId) }

fun GlideImageView.loadRectImage(url: String) { load(url, R.mipmap.default_logo) }
