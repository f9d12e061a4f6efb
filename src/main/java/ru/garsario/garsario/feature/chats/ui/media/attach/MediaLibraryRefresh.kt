/*
 * Returns a no-argument callback that reruns refreshMediaLibrary with the captured state, context
 * and scope.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.content.Context
import kotlinx.coroutines.CoroutineScope

private fun MediaLibraryRefresh(
    state: MediaLibraryState,
    context: Context,
    scope: CoroutineScope,
): () -> Unit = { refreshMediaLibrary(state, context, scope) }
