package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri

import java.io.File

/** Copies a picked file URI to a size-capped temp, keeping the name's extension ("bin" if none). */
internal class FileTempCopy(
    private val model: AttachViewModel,
    private val uri: Uri,
    private val name: String,
) {
    /**
     * Extension is after the last dot: "a.tar.gz" gives "gz", "notes" gives "bin"; 23 MiB cap.
     */
    suspend fun copy(): File =
        model.files.copyToTemp(uri, name.substringAfterLast('.', "bin"), 24117248L)
}
