package ru.garsario.garsario.feature.chats.ui.media.attach

import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality
import ru.garsario.garsario.feature.chats.ui.media.prep.ImagePrep

/**
 * Готовит фото в [out] через [ImagePrep] с `quality.maxSide` / `quality.quality`.
 * true — подготовка удалась; false — сбой подготовки. Отмена корутины пробрасывается.
 * Исходник читается из потока, который открывает [open].
 */
internal suspend fun preparePhotoOk(
    open: () -> InputStream,
    out: File,
    quality: PhotoQuality,
): Boolean = try {
    // The photo is scaled to quality.maxSide and encoded with quality.quality; the call's result
    // is returned as is.
    ImagePrep.prepare(
        open,
        out,
        quality.maxSide,
        quality.quality,
    )
} catch (ce: CancellationException) {
    // Rethrown so cancellation stops the caller instead of counting as a failed preparation.
    throw ce
} catch (e: Exception) {
    // Any other exception means the photo was not prepared.
    false
}
