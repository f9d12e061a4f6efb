package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoBaker
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality

/**
 * Bakes the edits of [photo] into [out]. False when the baker reports nothing
 * written or baking fails (including running out of memory).
 */
internal class EditedPhotoBake(
    private val open: () -> InputStream?,
    private val photo: EditorPhoto,
    private val out: File,
    private val quality: PhotoQuality,
) {
    suspend fun bake(): Boolean = try {
        PhotoBaker.bake(open, photo.edits, out, quality)
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so cancellation ends the coroutine rather than reading
        // as a failed bake.
        throw e
    } catch (e: Exception) {
        false
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error, not an Exception, so it needs this separate catch to yield
        // false.
        false
    }
}
