/*
 * A Glide transformation that first center-crops the bitmap to the requested size and then paints
 * the result onto a bitmap of the same size, with only a rounded rectangle filled. The radius is
 * part of equals, hashCode and the disk cache key, so results with different radii are cached
 * separately.
 */
package com.zenvenor.view

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.security.MessageDigest

/**
 * 先居中裁剪，再绘制成圆角图片
 */
class CenterCropRoundCornerTransform(private val radius: Int = 0) : CenterCrop() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
        // The center-cropped bitmap already has the output size, so the rounding works on that
        // size.
        return roundCrop(pool, super.transform(pool, toTransform, outWidth, outHeight))
    }

    private fun roundCrop(pool: BitmapPool, source: Bitmap?): Bitmap? {
        if (source == null) return null

        // Reuses a pooled ARGB_8888 bitmap of the same size if one is available, and allocates a
        // new one otherwise.
        var result = pool[source.width, source.height, Bitmap.Config.ARGB_8888]
        if (result == null) {
            result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(result!!)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // The CLAMP shader lines up the source with the canvas origin. Only the rounded rectangle
        // is painted, so the corners stay transparent, and a radius of 0 keeps square corners.
        canvas.drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius.toFloat(), radius.toFloat(), paint)
        return result
    }

    // The radius is part of the transform's identity, so Glide's memory and disk caches keep each radius apart from a plain center crop.
    override fun equals(other: Any?) = other is CenterCropRoundCornerTransform && other.radius == radius

    /**
     * Matches equals: transforms with the same radius hash the same.
     */
    override fun hashCode() = javaClass.name.hashCode() * 31 + radius

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Uses Glide's Key CHARSET so the disk key bytes stay the same for a given radius.
        messageDigest.update("${javaClass.name}$radius".toByteArray(CHARSET))
    }
}
