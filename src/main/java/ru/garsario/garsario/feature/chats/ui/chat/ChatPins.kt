/*
 * Turns pinned-message JSON, from list responses or pin event payloads, into PinnedMessage lists.
 * Each element goes through parseOne and then through normalize against a caller-supplied current
 * instant. The same object also keeps the index math for stepping through the pins, builds a
 * one-line preview of a pinned message and holds the client-side check for whether a message may
 * be pinned.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.parseServerTime

/**
 * Pure contract helpers for chat pins.
 */
object ChatPins {
    /**
     * normalize keeps at most this many pins.
     */
    const val MAX: Int = 3

    const val PINNED = "message:pinned"
    const val UNPINNED = "message:unpinned"

    /**
     * The first value matches its label in hours: 24, 7×24=168, 30×24=720.
     */
    val DURATIONS: List<PinDuration> = listOf(
        PinDuration(24, "24 часа"),
        PinDuration(168, "7 дней"),
        PinDuration(720, "30 дней")
    )

    /**
     * Index 1 is the 168-hour, seven-day entry.
     */
    val DEFAULT_DURATION: PinDuration = DURATIONS[1]

    fun parseOne(j: JsonObject): PinnedMessage? {
        // A pin without a parsable pinnedAt is dropped, since normalize orders pins by it.
        val pinnedAt = parseServerTime(j["pinnedAt"]) ?: return null
        // The message is read from the same object as the pin fields. An exception from fromJson
        // drops only this pin and never fails the whole list.
        val message = runCatching { ChatMessage.fromJson(j) }.getOrNull() ?: return null
        return PinnedMessage(
            message = message,
            pinnedAt = pinnedAt,
            pinnedUntil = parseServerTime(j["pinnedUntil"]),
            pinnedById = text(j, "pinnedById"),
            pinnedByName = text(j, "pinnedByName")
        )
    }

    fun parseList(element: JsonElement?, now: Instant): List<PinnedMessage> {
        // A missing or non-array element yields an empty list.
        val array = element as? JsonArray ?: return emptyList()
        return normalize(
            array.mapNotNull { item ->
                val obj = item as? JsonObject ?: return@mapNotNull null
                parseOne(obj)
            },
            now
        )
    }

    /**
     * Server output contract made defensive for the client:
     *  - only currently active pins remain;
     *  - duplicates collapse by message id;
     *  - newest pin is first;
     *  - at most three items are kept.
     */
    fun normalize(list: List<PinnedMessage>, now: Instant): List<PinnedMessage> =
        list
            .filter { it.aliveAt(now) }
            .distinctBy { it.id }
            .sortedByDescending { it.pinnedAt }
            .take(MAX)

    /** Reads the pins list of a pin event payload if it belongs to [chatId]. */
    fun fromEvent(element: JsonElement?, chatId: String, now: Instant): List<PinnedMessage>? {
        val obj = element as? JsonObject ?: return null
        // A payload for another chat, or one without a string chatId, returns null rather than an
        // empty list, so callers can tell "not this chat" from "no pins".
        if (text(obj, "chatId") != chatId) return null
        // A missing pins array also gives null, while an empty array gives an empty list.
        val pins = obj["pins"] as? JsonArray ?: return null
        return parseList(pins, now)
    }

    /**
     * Wraps to the start, e.g. current 2 with size 3 gives 0. A size of zero always gives 0.
     */
    fun nextIndex(current: Int, size: Int): Int =
        if (size <= 0) 0 else (current + 1) % size

    /**
     * For example, index 5 with size 3 gives 2, and -1 gives 0.
     */
    fun clampIndex(index: Int, size: Int): Int =
        if (size <= 0) 0 else index.coerceIn(0, size - 1)

    fun preview(m: ChatMessage): String {
        // Whitespace-only text counts as empty and falls through to the call and attachment
        // fallbacks.
        val text = m.text?.trim().orEmpty()
        if (text.isNotEmpty()) return text.replace('\n', ' ')

        if (m.type == "call") return "Звонок"
        // Only the first attachment's kind decides the label. Images alone add a count, e.g. three
        // attachments give "Фото (3)".
        val first = m.attachments.firstOrNull() ?: return "Сообщение"
        return when (first.kind) {
            "image" -> if (m.attachments.size > 1) "Фото (${m.attachments.size})" else "Фото"
            "video" -> "Видео"
            "audio", "voice" -> "Голосовое сообщение"
            else -> first.name?.takeIf { it.isNotBlank() } ?: "Файл"
        }
    }

    /** Client-side guard for pinning a message. */
    fun canPin(m: ChatMessage, info: ChatInfo, isAdmin: Boolean): Boolean =
        !m.isLocal &&
            m.type != "call" &&
            (info.systemKey == null || isAdmin)

    /**
     * Only string primitives are returned; numbers, booleans, objects and arrays all read as null.
     */
    private fun text(obj: JsonObject, key: String): String? =
        when (val el = obj[key]) {
            null, is JsonNull -> null
            is JsonPrimitive -> if (el.isString) el.content else null
            else -> null
        }
}
