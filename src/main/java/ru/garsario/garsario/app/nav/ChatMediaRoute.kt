package ru.garsario.garsario.app.nav

import kotlinx.serialization.Serializable

/** Медіа чату. */
@Serializable
data class ChatMediaRoute(
    val chatId: String,
    val title: String = "",
    val starred: Boolean = false,   // лише обрані (starred) медіа
)
