/*
 * Saves every photo and video of a post to the gallery one at a time, then shows one snackbar
 * summing up the result.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.SnackbarHostState
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.SaveResult
import ru.garsario.garsario.feature.feed.data.Post

private suspend fun saveAllToGallery(
    original: Post,
    snackbar: SnackbarHostState,
    gallery: GalleryFiles,
) {
    // Photos become attachments of type "image" with their URL and come before the videos, which
    // are added as they are.
    val attachments = original.photos.map { Attachment("image", it.url) } + original.videos
    // Saves run in order, and all of them run even after one fails.
    val results = attachments.map { gallery.saveToGallery(it) }
    // Success is shown only when every result is Saved; a post with no attachments also counts as
    // success.
    val message = if (results.all { it == SaveResult.Saved }) {
        "Сохранено в галерею"
    } else {
        "Не удалось сохранить все вложения"
    }
    snackbar.showSnackbar(message)
}
