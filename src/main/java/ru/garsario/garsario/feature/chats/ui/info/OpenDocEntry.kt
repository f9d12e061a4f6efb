/*
 * Opens a document entry's attachment through the media opener and reports a failure in a
 * snackbar.
 */
package ru.garsario.garsario.feature.chats.ui.info

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.ui.media.view.MediaFileOpener

/** Открывает вложение документа; сообщение об ошибке показывает снэкбаром. */
private suspend fun openDocEntry(
    opener: MediaFileOpener,
    context: Context,
    entry: DocEntry,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // A non-null result from open is the message to show; showSnackbar suspends, so it is launched
    // on scope rather than holding up this call.
    opener.open(context, entry.attachment)?.let { scope.launch { snackbar.showSnackbar(it) } }
}
