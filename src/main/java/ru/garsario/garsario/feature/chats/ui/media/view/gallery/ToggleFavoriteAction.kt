/*
 * Binds a message to its coroutine scope, services and snackbar state, so invoking it with no
 * arguments runs the toggleFavorite function on that message.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

internal class ToggleFavoriteAction(
    private val scope: CoroutineScope,
    private val services: GalleryEntryPoint,
    private val message: ChatMessage,
    private val snack: MediaSnackState,
) : () -> Unit {

    override fun invoke() {
        toggleFavorite(scope, services, message, snack)
    }
}
