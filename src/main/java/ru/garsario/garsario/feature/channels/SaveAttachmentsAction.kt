/*
 * Callback that starts saving a post's attachments in a new coroutine on the given scope, so the
 * handler returns at once while saving and the snackbar run later; the job is cancelled along with
 * the scope.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.GalleryFiles
import ru.garsario.garsario.feature.feed.data.Post

internal class SaveAttachmentsAction(private val scope: CoroutineScope, private val post: Post, private val snackbar: SnackbarHostState, private val gallery: GalleryFiles) : () -> Unit {
    override fun invoke() {
        scope.launch { SaveAttachmentsToGallery(post, snackbar, gallery).invoke(this) }
    }
}
