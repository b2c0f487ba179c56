/*
 * Readies the registration photo for upload: getPath turns a picked uri into a file path, and
 * resizeImage then rewrites that file in place until it fits a byte limit. Failures stay quiet:
 * getPath returns null, and resizeImage leaves the file as it was. Every content pick reuses one
 * cache file, so a new pick overwrites the last.
 */
package com.velnobex.kpdbio.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.velnobex.kpdbio.BookApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * The photo of the registration: a picked image as a file, and its shrinking before upload.
 */
object PhotoHelper {

    /**
     * A file path for a picked image. A file uri is its own path; any other (content) uri is
     * copied into the cache, since the picker's uris need not map to a readable file. Null when
     * the image cannot be read.
     */
    @JvmStatic
    fun getPath(uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        val app = BookApplication.instance
        val file = File(app.cacheDir, "picked_image")
        return try {
            // A null stream from the resolver also gives null.
            val input = app.contentResolver.openInputStream(uri) ?: return null
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            file.absolutePath
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Rewrites the image at path as a JPEG of at most maxBytes: lower quality first, then halved
     * sides. A file already small enough, or not an image, is left as it is.
     */
    @JvmStatic
    fun resizeImage(path: String, maxBytes: Long) {
        val file = File(path)
        if (file.length() <= maxBytes) return
        var bitmap = BitmapFactory.decodeFile(path) ?: return
        var quality = 90
        while (true) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // A 1x1 bitmap cannot shrink further, so it is written even if still too big; this is
            // what ends the loop.
            if (out.size() <= maxBytes || (bitmap.width == 1 && bitmap.height == 1)) {
                file.writeBytes(out.toByteArray())
                return
            }
            // Quality runs 90, 80, 70, 60, 50, then each round halves the sides at quality 50,
            // e.g. 4000x3000 to 2000x1500 to 1000x750.
            if (quality > 50) {
                quality -= 10
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / 2), maxOf(1, bitmap.height / 2), true)
            }
        }
    }
}
