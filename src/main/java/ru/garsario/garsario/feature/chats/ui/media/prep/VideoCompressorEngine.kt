package ru.garsario.garsario.feature.chats.ui.media.prep

import java.io.File
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/** Compresses [input] into [output] at [quality], reporting progress in percent. */
interface VideoCompressorEngine {
    suspend fun compress(
        input: VideoInput,
        output: File,
        quality: MediaRules.VideoQuality,
        onProgress: (Int) -> Unit,
    )
}
