package ru.garsario.garsario.feature.chats.ui.search

import java.time.Instant

import kotlinx.serialization.json.JsonObject

import ru.garsario.garsario.core.util.HumanDate

/**
 * Один результат глобального поиска сообщений.
 *
 * Ключи JSON — camelCase.
 */
data class MessageSearchHit(
    val id: String,
    val chatId: String,
    val chatType: String,               // "direct" | "group"
    val chatTitle: String?,
    val chatAvatarUrl: String?,
    val peerId: String?,
    val systemKey: String?,
    val senderName: String,
    val senderAvatarUrl: String?,
    val text: String?,
    val createdAt: Instant,
    /**
     * Id отправителя; может отсутствовать в ответе.
     */
    val senderId: String? = null
) {
    /**
     * Показывать ли строку с именем чата: для не-личных чатов всегда, для лички — только если
     * имя чата отличается от имени отправителя.
     */
    val showsChatLine: Boolean get() = chatType != "direct" || chatTitleOrDefault != senderName

    /**
     * A direct chat with no title falls back to this value, so its chat line still shows unless
     * the sender is literally named "Чат".
     */
    val chatTitleOrDefault: String get() = chatTitle ?: "Чат"

    companion object {
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): MessageSearchHit? {
            // Only id and chatId are required. If either is missing the hit is dropped as null,
            // while other fields fall back or stay null.
            val id = j.str("id") ?: return null
            val chatId = j.str("chatId") ?: return null
            // A missing chatType becomes "group", so showsChatLine is always true for it. The
            // sender name is trimmed, so surrounding spaces don't break the comparison with the
            // title.
            return MessageSearchHit(
                id = id,
                chatId = chatId,
                chatType = j.str("chatType") ?: "group",
                chatTitle = j.str("chatTitle"),
                chatAvatarUrl = j.str("chatAvatarUrl"),
                peerId = j.str("peerId"),
                systemKey = j.str("systemKey"),
                senderName = j.str("senderName").orEmpty().trim(),
                senderAvatarUrl = j.str("senderAvatarUrl"),
                senderId = j.str("senderId"),
                text = j.str("text"),
                createdAt = HumanDate.parseServerDateOr(j["createdAt"], now)
            )
        }
    }
}
