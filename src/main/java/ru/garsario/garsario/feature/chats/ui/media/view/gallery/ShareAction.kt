/*
 * Binds a share request to its coroutine scope, busy flag, services, item, context and snackbar
 * state. Invoking it with no arguments calls the share function with those values.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

internal class ShareAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val services: GalleryEntryPoint,
    private val item: GalleryItem,
    private val context: Context,
    private val snack: MediaSnackState,
) : () -> Unit {

    override fun invoke() {
        share(scope, busy, services, item, context, snack)
    }
}
