package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage

// True when a message with the given id is in the list.
internal fun seekContains(list: List<ChatMessage>, id: String): Boolean = list.any { it.id == id }
