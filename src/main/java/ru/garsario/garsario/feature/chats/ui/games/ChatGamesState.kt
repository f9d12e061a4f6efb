package ru.garsario.garsario.feature.chats.ui.games

import kotlinx.serialization.json.JsonObject

/** The screen's single immutable source of truth. */
data class ChatGamesState(
    val games: List<JsonObject> = emptyList(),
    val kinds: Set<ChatGameKind> = emptySet(),
    val party: JsonObject? = null,
    val available: Boolean = false,
    val loading: Boolean = true,
    val posting: Boolean = false,
    val error: String? = null
)
