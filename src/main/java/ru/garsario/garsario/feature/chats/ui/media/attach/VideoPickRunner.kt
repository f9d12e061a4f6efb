/*
 * Copies a picked video into a temp file on the IO dispatcher, then passes that copy, the picked
 * name and MIME to the view model's video start; a failed copy shows an error snack and stops.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles
import ru.garsario.garsario.feature.chats.ui.media.prep.VideoInput

/** Copies the picked video to temp, then drives [AttachViewModel.startVideo]. */
internal class VideoPickRunner(
    private val model: AttachViewModel,
    private val info: MediaPrepFiles.Info,
    private val uri: Uri,
) {
    suspend fun process() {
        val file = try {
            withContext(Dispatchers.IO) { VideoTempCopy(model, uri, info).copy() }
        } catch (e: CancellationException) {
            // Rethrown first so that cancellation is not shown to the user as a read error.
            throw e
        } catch (e: Exception) {
            model.snack(MediaTexts.error("не удалось прочитать видео"))
            // No temp file exists, so video start is skipped.
            return
        }
        model.startVideo(VideoInput.Local(file), info.name, file, mime = info.mime)
    }
}
