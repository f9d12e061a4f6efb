package ru.garsario.garsario.feature.chats.ui.media.attach

import android.net.Uri
import java.io.File

/**
 * «Как файл»: фото уходит оригиналом, без перекодирования — копией во временный файл.
 * Возвращает null, если нет ни файла, ни Uri.
 */
internal suspend fun AttachViewModel.preparePhotoOriginal(
    fallback: File?,
    fallbackUri: Uri?,
    fallbackName: String?,
): File? {
    // Локальный файл копируем 1:1, расширение сохраняем (пустое — "jpg").
    if (fallback != null) {
        // The extension is the text after the last dot, so a name without a dot falls back to
        // "jpg".
        val up = fallback.extension.ifBlank { "jpg" }
        val dst = files.newTemp("photo", up)
        fallback.copyTo(dst, overwrite = true)
        return dst
    }
    if (fallbackUri != null) {
        // Расширение берём из имени; без точки в имени — "jpg".
        val name = fallbackName
        // For example, "a.png" gives "png" and "a" gives "jpg".
        val ext = name?.substringAfterLast('.', "jpg") ?: "jpg"
        return files.copyToTemp(fallbackUri, ext)
    }
    // With neither a file nor a Uri, no temp file is created.
    return null
}
