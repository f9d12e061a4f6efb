/*
 * Archive screen snapshot: archived chats, the favorites set and the signed-in user id, which is
 * null without a user.
 */
package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.feature.chats.data.ChatSummary

data class ArchivedChatsUiState(
    val chats: List<ChatSummary> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val myId: String? = null,
)
