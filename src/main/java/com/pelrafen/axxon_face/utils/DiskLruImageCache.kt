/*
 * Stores Bitmaps as JPEG files through DiskLruCache, one value per entry, and decodes them back on
 * read. get and put share the open cache, and put reopens it when the folder has gone.
 */
package com.pelrafen.axxon_face.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.jakewharton.disklrucache.DiskLruCache

import timber.log.Timber

import java.io.File
import java.io.IOException

/**
 * Images kept in a folder of the app's cache dir, the least recently used dropped past the size.
 * Keys are the lower-cased image ids. A miss reads as a 1x1 bitmap.
 */
class DiskLruImageCache(context: Context, uniqueName: String, private val diskCacheSize: Int) {
    private val directory = File(context.cacheDir, uniqueName)
    private var cache = open()

    private fun open() = DiskLruCache.open(directory, 1, 1, diskCacheSize.toLong())

    operator fun get(key: String): Bitmap {
        val bitmap = try {
            // A missing key gives a null snapshot, and a file that can't be decoded gives a null
            // bitmap; both end in the 1x1 bitmap below.
            cache.get(key.toLowerCase())?.use { BitmapFactory.decodeStream(it.getInputStream(0)) }
        } catch (e: IOException) {
            Timber.e(e, "image cache read failed")
            null
        }
        return bitmap ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    fun put(key: String, bitmap: Bitmap) {
        try {
            // Clearing the app's cache dir deletes the folder; a new cache is opened in its place.
            if (!directory.exists()) cache = open()
            // edit returns null while another editor holds the key, and the write is then skipped.
            val editor = cache.edit(key.toLowerCase()) ?: return
            // JPEG at quality 90 is lossy and drops transparency.
            editor.newOutputStream(0).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            editor.commit()
        } catch (e: IOException) {
            Timber.e(e, "image cache write failed")
        }
    }
}
