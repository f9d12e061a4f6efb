package ru.garsario.garsario.feature.chats.data

/** Inputs that decide presence tracking: the visible chat counterparts, whether
 * the app is in the foreground, the connection state and the signed-in account. */
internal data class PresenceDemand(
    val people: Set<String>,
    val foreground: Boolean,
    val connected: Boolean,
    val account: String?,
)
