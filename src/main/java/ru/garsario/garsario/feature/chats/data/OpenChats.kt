package ru.garsario.garsario.feature.chats.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Stack of chats currently open on screen. Only the topmost one is [current]. */
@Singleton
class OpenChats @Inject constructor() {
    /**
     * Duplicates are kept, so a chat pushed twice needs two closed() calls before it leaves the
     * stack.
     */
    private val _open = MutableStateFlow<List<String>>(emptyList())
    val open: StateFlow<List<String>> = _open.asStateFlow()

    /**
     * The top of the stack, or null when no chat is open.
     */
    val current: String? get() = _open.value.lastOrNull()
    /**
     * True while any entry for the chat remains, even one below the top.
     */
    fun isOpen(chatId: String): Boolean = chatId in _open.value

    fun opened(chatId: String) {
        _open.update { it + chatId }
    }

    /** Removes one occurrence of [chatId] from the stack, leaving the rest.
     *
     * Removes the LAST matching occurrence: if the same chat is pushed twice,
     * the most recent entry is the one that closed. No match is a no-op. */
    fun closed(chatId: String) {
        _open.update { stack ->
            val index = stack.lastIndexOf(chatId)
            if (index < 0) stack else stack.toMutableList().also { it.removeAt(index) }
        }
    }
}
