/*
 * Holds the media library's observable items, loading and access flags, plus the current refresh
 * job and callbacks.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

class MediaLibraryState {
    var items by mutableStateOf<List<LibraryMedia>>(emptyList())
    var loading by mutableStateOf(false)
    var access by mutableStateOf(false)
    /**
     * A plain field, so assigning it does not trigger recomposition.
     */
    var refreshJob: Job? = null
    /**
     * No-op until assigned.
     */
    var request: () -> Unit = {}
    var refresh: () -> Unit = {}
}
