/*
 * Computes MD5 digests of files or UTF-8 strings and renders them as 32 lowercase hex characters.
 * Both entry points create a fresh MessageDigest per call and pass the 16-byte result to
 * toHexString; a missing algorithm or charset is rethrown as an unchecked exception.
 */
package com.zenvenor.utils

import java.io.File
import java.io.FileInputStream
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@Suppress("unused")
object MD5 {
    private val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')


    /**
     * Writes each byte as two hex digits, high nibble first; e.g. byte -1 gives (-1 shr 4) and
     * 0x0f = 15 and -1 and 0x0f = 15, so "ff". Null yields empty.
     */
    private fun toHexString(bytes: ByteArray?): String {
        if (bytes == null) {
            return ""
        }

        val ret = StringBuilder(2 * bytes.size)

        for (b in bytes) {
            ret.append(hexDigits[b.toInt() shr 4 and 0x0f])
            ret.append(hexDigits[b.toInt() and 0x0f])
        }

        return ret.toString()
    }

    fun md5(file: File): String {
        val instance: MessageDigest
        try {
            instance = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }

        return FileInputStream(file).use {
            // Maps the whole file read-only and digests it in one update; use closes the stream
            // afterwards.
            val byteBuffer: ByteBuffer = it.channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length())
            instance.update(byteBuffer)
            toHexString(instance.digest())
        }
    }

    fun md5(string: String): String {
        val instance: MessageDigest
        try {
            instance = MessageDigest.getInstance("MD5")
            val digest: ByteArray = instance.digest(string.toByteArray(charset("UTF-8")))
            return toHexString(digest)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException(e)
        }

    }
}
