/*
 * Saves all photos and videos of a post to the gallery, then reports the overall outcome in one
 * snackbar.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.SaveResult
import ru.garsario.garsario.feature.feed.data.Post

internal class SaveAttachmentsToGallery(private val post: Post, private val snackbar: SnackbarHostState, private val gallery: GalleryFiles) {
    suspend fun invoke(scope: CoroutineScope) {
        // Photos are wrapped as attachments of type "image" with their URL, and the post's videos,
        // already attachments, follow them.
        val attachments = post.photos.map { Attachment("image", it.url) } + post.videos
        // Saves run one after another, and each attachment is attempted even when an earlier one
        // was not saved, unless a call throws.
        val results = attachments.map { gallery.saveToGallery(it) }
        // A single non-Saved result, e.g. 2 of 3 saved, picks the first message; with no
        // attachments any is false and the second message shows.
        snackbar.showSnackbar(if (results.any { it != SaveResult.Saved }) "Не удалось сохранить все вложения" else "Сохранено в галерею")
    }
}
