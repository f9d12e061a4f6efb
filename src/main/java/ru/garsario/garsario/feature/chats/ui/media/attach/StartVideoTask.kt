/*
 * Picks one of two paths for an incoming video: it measures the video off the main thread, then
 * either keeps it as is or hands it to compression. Only the keep path emits events or deletes the
 * temp file here.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoInput
import ru.garsario.garsario.feature.chats.ui.media.prep.probeVideo

/**
 * Запускает подготовку видео: probe → если сжатие не нужно, видео сохраняется как есть
 * и уходит в Ready; иначе запускается сжатие. При сбое сохранения [cleanup] удаляется.
 */
internal suspend fun AttachViewModel.startVideoTask(
    name: String?,
    mimeHint: String?,
    input: VideoInput,
    sizeHint: Long?,
    cleanup: File?,
) {
    // Probing reads the media, so it runs on the IO dispatcher; its width, height, fps, duration
    // and codec mime drive the compression decision.
    val probed = withContext(Dispatchers.IO) {
        probeVideo(context, input)
    }
    // The caller's mimeHint wins; otherwise the mime comes from name, or a local file's name, else
    // null.
    val rawMime = mimeHint ?: MediaRules.mimeFromName(name ?: (input as? VideoInput.Local)?.file?.name)
    val needs = MediaRules.needsCompression(
        sizeHint,
        probed.width, probed.height, probed.fps,
        probed.durationMs, probed.videoMime, rawMime,
    )
    if (!needs) {
        try {
            val keep = keepVideo(input, name, false, mimeHint)
            emit(AttachEvent.Ready(listOf(keep)))
        } catch (ce: CancellationException) {
            // Delete before rethrowing so a cancelled keep leaves no temp file, while cancellation
            // still propagates.
            cleanup?.delete()
            throw ce
        } catch (e: Exception) {
            cleanup?.delete()
            snack(MediaTexts.error("не удалось прочитать видео"))
        }
        return
    }
    // The cleanup file passes on to compression.
    startCompression(input, name, cleanup, sizeHint, mimeHint)
}
