/*
 * Turns an image reference string into an OkHttp multipart form part. Content URIs are first
 * copied into a new cache file, while file URIs and bare paths are used in place. Every case is
 * labelled image/jpeg, whatever the real format is.
 */
package de.norverel.data.upload

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object MultipartUtil {
    /**
     * Baut aus:
     * - content://... (wird in den Cache kopiert)
     * - file:///...
     * - einem reinen Dateipfad ohne Scheme
     * einen MultipartBody.Part.
     */
    fun imagePartFromUri(context: Context, uriString: String, partName: String = "file"): MultipartBody.Part {
        val uri = Uri.parse(uriString)

        val (tmp, mime) = when (uri.scheme) {
            "content" -> {
                // A null stream from the resolver ends the call with IllegalStateException before
                // any cache file is created.
                val input = context.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("Cannot open content uri: $uriString")

                val out = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
                // The use blocks close both streams even when copying throws.
                FileOutputStream(out).use { outs -> input.use { ins -> ins.copyTo(outs) } }

                out to "image/jpeg"
            }

            "file" -> {
                val path = uri.path ?: throw IllegalArgumentException("file uri without path: $uriString")
                File(path) to "image/jpeg"
            }

            null -> {
                // Kein Scheme → fallback, falls es ein Dateipfad ist
                File(uriString) to "image/jpeg"
            }

            else -> throw IllegalStateException("Unsupported uri scheme: ${uri.scheme} ($uriString)")
        }

        // The body reads the file only when the request is written, so the file must still exist
        // at that point.
        val body = tmp.asRequestBody(mime.toMediaType())
        return MultipartBody.Part.createFormData(partName, tmp.name, body)
    }
}
