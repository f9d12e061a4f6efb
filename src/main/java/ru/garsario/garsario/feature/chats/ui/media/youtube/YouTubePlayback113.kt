/*
 * Holds the key of the one video playing anywhere in the app; starting a new key replaces the old
 * one.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Единая активная точка просмотра YouTube во всём приложении.
 */
object YouTubePlayback113 {
    private val current = MutableStateFlow<String?>(null)
    val active: StateFlow<String?> = current.asStateFlow()
    fun start(key: String) { current.value = key }
    /**
     * Clears the key only if it is still the current one.
     */
    fun stop(key: String) { current.compareAndSet(key, null) }
    fun stopAll() { current.value = null }
}
