package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant

import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * Закреплённое сообщение для отображения. Содержит само сообщение + момент
 * когда закрепили + момент когда «протухнет» (null = бессрочный).
 */
data class PinnedMessage(
    val message: ChatMessage,
    val pinnedAt: Instant,
    val pinnedUntil: Instant?,
    val pinnedById: String? = null,
    val pinnedByName: String? = null,
) {
    /**
     * A pin takes its message's id. In aliveAt, a pin whose pinnedUntil equals now already counts
     * as expired.
     */
    val id: String get() = message.id

    /** True если pin ещё актуален на момент [now] (или бессрочный). */
    fun aliveAt(now: Instant): Boolean = pinnedUntil == null || pinnedUntil.isAfter(now)
}
