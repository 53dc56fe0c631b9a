/*
 * A singleton that reports the size of Glide's disk cache and clears its caches.
 */
package com.zenvenor.utils

import android.content.Context
import android.os.Looper
import com.bumptech.glide.Glide
import java.io.File
import java.text.DecimalFormat

/**
 * Glide 图片缓存的大小与清理
 */
class GlideCacheUtil private constructor() {

    /**
     * Sums file lengths recursively, and a directory that cannot be listed counts as zero.
     */
    private fun File.size(): Long = if (isDirectory) (listFiles() ?: emptyArray()).sumOf { it.size() } else length()

    // 磁盘缓存大小，如 "0B"、"1.5MB"
    fun getAllCacheSize(context: Context): String {
        val size = Glide.getPhotoCacheDir(context)?.size() ?: 0L
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = size.toDouble()
        var unit = 0
        // Divides by 1024 until it reaches GB. For example, 1,572,864 bytes gives "1.5MB", and 0
        // gives "0B".
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return DecimalFormat("0.##").format(value) + units[unit]
    }

    // 清除内存缓存和磁盘缓存
    fun clearImageAllCache(context: Context) {
        // Glide requires clearMemory on the main thread and clearDiskCache off it, hence the
        // split. When called from a background thread, only the disk cache is cleared.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Glide.get(context).clearMemory()
            Thread { Glide.get(context).clearDiskCache() }.start()
        } else {
            Glide.get(context).clearDiskCache()
        }
    }

    companion object {
        private val instance = GlideCacheUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
