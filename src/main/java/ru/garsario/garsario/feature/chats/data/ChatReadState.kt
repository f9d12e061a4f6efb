/*
 * Builds a chat's delivery and read timestamps from a server JSON object, falling back to
 * peer-level keys and keeping delivery no earlier than reading.
 */
package ru.garsario.garsario.feature.chats.data

import java.time.Instant

import kotlinx.serialization.json.JsonObject

/**
 * Состояние чата = доставка + чтение.
 */
data class ChatReadState(
    val deliveredAt: Instant? = null,
    val readAt: Instant? = null,
) {
    companion object {
        fun fromJson(j: JsonObject): ChatReadState {
            // The chat-wide "readAllAt" key wins, and "peerReadAt" is consulted only when the
            // first one parses to null.
            val readAll = j["readAllAt"].parseServerTime() ?: j["peerReadAt"].parseServerTime()
            val deliveredAll = j["deliveredAllAt"].parseServerTime() ?: j["peerDeliveredAt"].parseServerTime()
            return ChatReadState(
                // прочитанное считается и доставленным, поэтому берём более позднее время
                deliveredAt = latest(deliveredAll, readAll),
                readAt = readAll,
            )
        }

        /**
         * Null-tolerant maximum: delivered 10:00 and read 10:05 gives 10:05, equal instants return
         * b, and two nulls give null.
         */
        private fun latest(a: Instant?, b: Instant?): Instant? = when {
            a == null -> b
            b == null -> a
            a.isAfter(b) -> a
            else -> b
        }
    }
}
