/*
 * Saves a chat attachment into the device's shared photo or video collection, or builds a system
 * share chooser for it. Both paths first get a local file from opener.fetch, and mimeOf and
 * displayName supply its type and file name. Saving writes a hidden pending row, copies the bytes
 * into it, then publishes it; on any failure it deletes the row. Below Android Q, saving returns
 * NeedsShare without fetching anything.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.common.fileProviderUri
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener

@Singleton
class GalleryFiles @Inject constructor(
    @ApplicationContext private val context: Context,
    private val opener: MediaFileOpener,
) {
    suspend fun saveToGallery(att: Attachment): SaveResult {
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY, used below, exist only from API
        // 29, which is why the check comes before the fetch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return SaveResult.NeedsShare
        val file = opener.fetch(att) ?: return SaveResult.Failed
        return withContext(Dispatchers.IO) {
            val isVideo = MediaRules.kindOf(att.kind) == MediaRules.Kind.Video
            val mime = mimeOf(att, file, isVideo)
            val collection =
                if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val relDir = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            // Запись скрыта от других приложений, пока файл не дописан (IS_PENDING).
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName(att, file, isVideo))
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // For example, a video ends up under Movies/HEON.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$relDir/$ALBUM")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            // Both a thrown exception and a null insert result end as Failed before any stream is
            // opened.
            val uri = runCatching { resolver.insert(collection, cv) }.getOrNull()
                ?: return@withContext SaveResult.Failed
            try {
                resolver.openOutputStream(uri)?.use { out ->
                    FileInputStream(file).use { it.copyTo(out) }
                } ?: error("нет потока")
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                SaveResult.Saved
            } catch (_: Exception) {
                // The half-written pending row is removed, and a failing delete is ignored, so the
                // result is still Failed.
                runCatching { resolver.delete(uri, null, null) }
                SaveResult.Failed
            }
        }
    }

    /** Системное «Поделиться» с FileProvider-URI. */
    suspend fun shareIntent(att: Attachment): Intent? {
        val file = opener.fetch(att) ?: return null
        val uri = runCatching { context.fileProviderUri(file) }.getOrNull() ?: return null
        val isVideo = MediaRules.kindOf(att.kind) == MediaRules.Kind.Video
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeOf(att, file, isVideo)
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app could not read the FileProvider URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Поделиться")
    }

    /**
     * Order: the attachment's own mime unless it is blank or generic octet-stream, then a guess
     * from the attachment name, then one from the fetched file name.
     */
    internal fun mimeOf(att: Attachment, file: File, video: Boolean): String {
        att.mime?.takeIf { it.isNotBlank() && it != "application/octet-stream" }?.let { return it }
        MediaRules.mimeFromName(att.name)?.let { return it }
        MediaRules.mimeFromName(file.name)?.let { return it }
        // For example, a video with no mime and no recognised names gets "video/mp4".
        return if (video) "video/mp4" else "image/jpeg"
    }

    internal fun displayName(att: Attachment, file: File, video: Boolean): String {
        val base = MediaRules.displayName(att.name) ?: file.name
        // Any dot counts as an extension, so "photo" becomes "photo.jpg" but "my.photo" stays
        // unchanged.
        return if (base.contains('.')) base else base + if (video) ".mp4" else ".jpg"
    }

    private companion object { const val ALBUM = "HEON" }
}
