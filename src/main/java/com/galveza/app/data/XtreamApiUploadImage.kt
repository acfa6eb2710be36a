/*
 * Turns a content URI into an uploaded image URL: the bytes are read, decoded, shrunk to the
 * mode's side limit, re-encoded as JPEG and posted as the multipart field file to the upload
 * endpoint. Every outcome, thrown exceptions included, comes back as a Result.
 */
package com.galveza.app.data

import android.content.Context
import android.net.Uri
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Reads the photo, downscales and re-encodes it as JPEG for the chosen quality mode, then uploads
// it, all on Dispatchers.IO so callers may start it from the main thread.
internal suspend fun XtreamApi.uploadImageBody(
    context: Context,
    uri: Uri,
    qualityMode: String,
): Result<String> = withContext(Dispatchers.IO) {
    try {
        // A null stream fails early; otherwise the whole file is read into memory.
        val raw = context.contentResolver.openInputStream(uri)?.use(InputStream::readBytes) ?: return@withContext Result.failure(Exception("No se pudo leer la foto."))
        // Any mode besides high and saver gets 1440 pixels at quality 84.
        val (maxSide, quality) = when (qualityMode) {
            "high" -> 2048 to 92
            "saver" -> 960 to 68
            else -> 1440 to 84
        }
        val optimized = run {
            val original = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.size)
            // Bytes that cannot be decoded are uploaded as read, without resizing.
            if (original == null) raw else {
                val largest = maxOf(original.width, original.height).coerceAtLeast(1)
                val bitmap = if (largest <= maxSide) original else {
                    // Saver example: a 4000x3000 photo gives a ratio of 0.24, hence 960x720.
                    val ratio = maxSide.toFloat() / largest
                    android.graphics.Bitmap.createScaledBitmap(
                        original,
                        (original.width * ratio).toInt().coerceAtLeast(1),
                        (original.height * ratio).toInt().coerceAtLeast(1),
                        true
                    )
                }
                val out = ByteArrayOutputStream()
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, out)
                // The scaled copy is recycled only when it is a separate bitmap, so the original
                // is not recycled twice.
                if (bitmap != original) bitmap.recycle()
                original.recycle()
                out.toByteArray()
            }
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                "photo_${System.currentTimeMillis()}.jpg",
                optimized.toRequestBody("image/jpeg".toMediaType())
            ).build()
        val req = reqBuilder("/api/social/upload").post(body).build()
        httpClient.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val obj = try { JsonParser.parseString(text).asJsonObject } catch (_: Exception) { null }
            // url is preferred and image_url is the fallback; success needs a 2xx status and a
            // non-blank URL, otherwise the server's error or the status code becomes the message.
            val url = obj?.str("url").orEmpty().ifBlank { obj?.str("image_url").orEmpty() }
            if (resp.isSuccessful && url.isNotBlank()) Result.success(url)
            else Result.failure(Exception(obj?.str("error")?.takeIf { it.isNotBlank() } ?: "Error subiendo imagen (${resp.code})"))
        }
    } catch (e: Exception) { Result.failure(Exception(e.message ?: "Error procesando foto.")) }
}
