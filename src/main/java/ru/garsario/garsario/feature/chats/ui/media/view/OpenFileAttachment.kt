/*
 * Opens a file attachment with the given opener and reports its outcome through the snack state.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import android.content.Context
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.common.MediaSnackState

internal suspend fun openFileAttachment(
    opener: MediaFileOpener,
    context: Context,
    attachment: Attachment,
    snack: MediaSnackState,
) {
    // A null result from open shows nothing.
    opener.open(context, attachment)?.let { snack.show(it) }
}
