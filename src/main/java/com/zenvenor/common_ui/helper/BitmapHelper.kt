/*
 * Saves a Bitmap as a quality-100 JPEG and asks the media scanner to index it.
 */
package com.zenvenor.common_ui.helper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import java.io.File
import java.io.FileOutputStream

object BitmapHelper {
    /**
     * 把图片以 JPEG 存到 file 并通知相册，返回提示语
     */
    @JvmStatic
    fun saveBitmap(context: Context, bitmap: Bitmap, file: File): String = try {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // The scan broadcast is sent only after use has closed the stream, so the file is
        // complete. Any exception returns the failure text instead of the path.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
        "图片已保存至${file.absolutePath}"
    } catch (e: Exception) {
        e.printStackTrace()
        "图片保存失败"
    }
}

// 把 View 当前的内容画成 Bitmap
fun View.getBitmap(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
