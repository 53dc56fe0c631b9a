// Stand-in for GlideImageView's blur: a Glide transformation that box-blurs the bitmap by radius pixels.
package com.sunfusheng.transformation

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class BlurTransformation(context: Context, private val radius: Int) : BitmapTransformation() {

    /**
     * This stub box-blurs at the source size and ignores the context, outWidth and outHeight,
     * while the library's version uses RenderScript with a stack-blur fallback.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val w = toTransform.width
        val h = toTransform.height
        val src = IntArray(w * h)
        toTransform.getPixels(src, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        blur(src, tmp, w, h, 1, w)
        blur(tmp, src, h, w, w, 1)
        val out = pool.get(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(src, 0, w, 0, 0, w, h)
        return out
    }

    // Averages each line's pixels over [i - radius, i + radius]; lines are `lines` long with `step` between pixels.
    private fun blur(from: IntArray, to: IntArray, len: Int, lines: Int, step: Int, lineStep: Int) {
        for (l in 0 until lines) {
            val base = l * lineStep
            for (i in 0 until len) {
                var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                for (k in maxOf(0, i - radius)..minOf(len - 1, i + radius)) {
                    val c = from[base + k * step]
                    a += c ushr 24; r += c shr 16 and 0xff; g += c shr 8 and 0xff; b += c and 0xff; n++
                }
                to[base + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("com.sunfusheng.transformation.BlurTransformation$radius".toByteArray())
    }

    override fun equals(other: Any?) = other is BlurTransformation && other.radius == radius
    override fun hashCode() = 31 * radius + 7
}
