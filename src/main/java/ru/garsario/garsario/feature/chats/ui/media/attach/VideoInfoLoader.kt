package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri

import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles

/** Reads the [MediaPrepFiles.Info] for a picked video URI. */
internal class VideoInfoLoader(private val model: AttachViewModel, private val uri: Uri) {
    /**
     * Delegates to model.files.info; the result feeds VideoTempCopy and VideoPickRunner.
     */
    suspend fun load(): MediaPrepFiles.Info = model.files.info(uri)
}
