/*
 * Holds one member who can be mentioned, with login and display name.
 */
package ru.garsario.garsario.feature.chats.ui.chat

data class ChatMentionCandidate(
    val id: String,
    val login: String,
    val displayName: String,
)
