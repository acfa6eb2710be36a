/*
 * Device storage jobs: saveImageToGallery downloads an image (relative server paths resolved
 * through resolveMediaUrl) and writes it into Pictures/GalveZa through MediaStore; clearAppCache
 * deletes the contents of the internal and external cache folders and returns the bytes freed.
 */
package com.galveza.app.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GallerySaver {
    // True once the image is in the gallery; a failed download or write leaves no entry behind.
    suspend fun saveImageToGallery(context: Context, url: String): Boolean = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "GalveZa_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/GalveZa")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val item = try { resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) } catch (_: Exception) { null }
            ?: return@withContext false
        try {
            val bytes = URL(resolveMediaUrl(url)).openStream().use { it.readBytes() }
            resolver.openOutputStream(item)!!.use { it.write(bytes) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(item, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
            true
        } catch (_: Exception) {
            resolver.delete(item, null, null)
            false
        }
    }

    fun clearAppCache(context: Context): Long =
        listOfNotNull(context.cacheDir, context.externalCacheDir).sumOf { dir -> dir.listFiles().orEmpty().sumOf(::deleteTree) }

    // Size of the files actually deleted under f, f included.
    private fun deleteTree(f: File): Long {
        val inner = if (f.isDirectory) f.listFiles().orEmpty().sumOf(::deleteTree) else 0L
        val size = if (f.isFile) f.length() else 0L
        return inner + if (f.delete()) size else 0L
    }
}
