package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri

import java.io.File

/**
 * Keeps a picked GIF intact as an owned temp doc.
 * Copies from [owned] when available, otherwise streams [source] into a
 * size-capped temp.
 */
internal class KeepGifCopy(
    private val owned: File?,
    private val model: AttachViewModel,
    private val source: Uri,
) {
    /** Owned result temp, or null when it doesn't fit the GIF doc cap. */
    suspend fun copy(): File? =
        if (owned != null) {
            // The cap is 24117248 bytes (23 MiB); a file exactly at the cap is still copied.
            if (owned.length() > 24117248L) {
                null
            } else {
                // overwrite = true so an existing file at the temp path doesn't make copyTo throw.
                model.files.newTemp("photo", "gif").also { owned.copyTo(it, overwrite = true) }
            }
        } else {
            model.files.copyToTemp(source, "gif", 24117248L)
        }
}
