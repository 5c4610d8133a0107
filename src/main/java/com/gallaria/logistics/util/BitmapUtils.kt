package com.gallaria.logistics.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream

object BitmapUtils {

    /**
     * Writes src to dst as a JPEG of at most maxKb kilobytes: the quality drops in steps of 10
     * down to 10, then the picture is halved until it fits. src and dst may be the same file.
     */
    fun compressBitmap(src: String, dst: String, maxKb: Float) {
        var bitmap = BitmapFactory.decodeFile(src) ?: return
        var quality = 100
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        while (out.size() / 1024f > maxKb && (quality > 10 || bitmap.width > 1 || bitmap.height > 1)) {
            if (quality > 10) {
                quality -= 10
            } else {
                bitmap = Bitmap.createScaledBitmap(
                    bitmap, maxOf(1, bitmap.width / 2), maxOf(1, bitmap.height / 2), true
                )
            }
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        FileOutputStream(dst).use { out.writeTo(it) }
    }
}
