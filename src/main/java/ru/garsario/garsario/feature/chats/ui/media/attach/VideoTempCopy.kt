package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri

import java.io.File

import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles

/** Copies the picked source to temp as video (extension by MIME, "mp4" if unknown). */
internal class VideoTempCopy(
    private val model: AttachViewModel,
    private val uri: Uri,
    private val info: MediaPrepFiles.Info,
) {
    /**
     * Unlike the file and GIF copies, no size cap is passed here; an unknown MIME falls back to
     * "mp4".
     */
    suspend fun copy(): File =
        model.files.copyToTemp(
            uri,
            MediaRules.extensionForMime(info.mime) ?: "mp4",
        )
}
