package ru.garsario.garsario.feature.chats.ui.chat

/** Владелец логина упоминания; epoch может отсутствовать. */
data class ChatMentionOwner(
    val userId: String,
    val epoch: Long? = null,
)
