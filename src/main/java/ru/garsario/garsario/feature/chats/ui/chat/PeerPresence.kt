package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant

/** Presence статус одного собеседника. */
data class PeerPresence(
    val online: Boolean = false,
    val lastSeenAt: Instant? = null,
    val hidden: Boolean = false,
    /** Пол собеседника; null если не задан. */
    val gender: String? = null,
)
