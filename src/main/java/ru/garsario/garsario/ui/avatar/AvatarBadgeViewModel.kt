/*
 * Exposes the shared store's badge snapshot to the UI and forwards foreground and visibility
 * changes to it.
 */
package ru.garsario.garsario.ui.avatar

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * host is this instance's token for store.foreground, and onCleared reports that token as no
 * longer in the foreground.
 */
@HiltViewModel
class AvatarBadgeViewModel @Inject constructor(private val store: AvatarBadgeStore): ViewModel() { private val host = Any(); internal val state: StateFlow<BadgeSnapshot> = store.state; fun foreground(value: Boolean) = store.foreground(host, value); internal fun visible(key: Any, id: String?, visible: Boolean) = store.visible(key, id, visible); override fun onCleared() = store.foreground(host, false) }
