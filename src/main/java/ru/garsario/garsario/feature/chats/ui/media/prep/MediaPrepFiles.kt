package ru.garsario.garsario.feature.chats.ui.media.prep

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/** Temporary files of media being prepared for sending, kept under the app's cache. */
class MediaPrepFiles(private val context: Context) {
    /** What the picker's provider says of a picked item; each part may be unknown. */
    data class Info(val name: String?, val mime: String?, val size: Long?)

    /** The copy went over its byte limit; [bytes] were read by then. */
    class TooBigException(val bytes: Long) : IOException("file over the limit: $bytes bytes")

    /** Folder of the prepared files. */
    val prepDir: File get() = File(context.cacheDir, "media_prep").also { it.mkdirs() }

    /** A new empty file for a prepared item. */
    fun newTemp(prefix: String, ext: String): File = File.createTempFile("${prefix}_", ".$ext", prepDir)

    /** A new empty file for the camera to write into. */
    fun newCapture(prefix: String, ext: String): File =
        File(File(context.cacheDir, "capture").also { it.mkdirs() }, "${prefix}_${System.currentTimeMillis()}.$ext")

    fun open(uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())

    fun info(uri: Uri): Info {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path.orEmpty())
            return Info(file.name, context.contentResolver.getType(uri), file.length().takeIf { file.exists() })
        }
        var name: String? = null
        var size: Long? = null
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !c.isNull(it) }?.let { name = c.getString(it) }
                    c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let { size = c.getLong(it) }
                }
            }
        return Info(name, context.contentResolver.getType(uri), size)
    }

    /** Copies [uri] into a new temp file; past [maxBytes] the copy is deleted and [TooBigException] thrown. */
    fun copyToTemp(uri: Uri, ext: String, maxBytes: Long? = null): File {
        val target = newTemp("copy", ext.ifBlank { "bin" })
        try {
            open(uri).use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        if (maxBytes != null && total > maxBytes) throw TooBigException(total)
                        output.write(buffer, 0, n)
                    }
                }
            }
        } catch (e: Throwable) {
            target.delete()
            throw e
        }
        return target
    }

    /** Deletes prepared files older than a day. */
    fun cleanupOld() {
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        prepDir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }
}
