package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri

import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles

/** Reads the [MediaPrepFiles.Info] for a picked file URI. */
internal class FileInfoLoader(private val model: AttachViewModel, private val uri: Uri) {
    /**
     * Same lookup as VideoInfoLoader; both delegate to model.files.info.
     */
    suspend fun load(): MediaPrepFiles.Info = model.files.info(uri)
}
