package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.feature.channels.HeonChannel
import ru.garsario.garsario.feature.channels.bool
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.parseServerTime

/** Префикс ключа для строки канала в общем списке чатов. */
const val CHANNEL_ROW_PREFIX = "channel:"

/** Чистый обрезанный запрос без ведущей «@» для публичного поиска, не длиннее 100 символов. */
fun discoveryQuery(value: String): String = value.trim().removePrefix("@").take(100)

/**
 * Спроектировать канал в строку общего списка чатов (то же представление строки, что и чат). Текст и время
 * берутся из `lastPost`, если он есть; иначе подпись «Канал · @slug» и время создания канала.
 */
fun channelChatRow(json: JsonObject): ChatSummary {
    val c = HeonChannel.parse(json)
    // A missing or non-object lastPost leaves last null, so the preview falls back to the slug
    // caption and the time to the channel's createdAt.
    val last = json["lastPost"] as? JsonObject
    // The prefixed id, e.g. "channel:42", keeps channel rows apart from chat ids. In
    // mergeChannelRows chats come first, so on an id clash distinctBy keeps the chat.
    return ChatSummary(
        id = "$CHANNEL_ROW_PREFIX${c.id}",
        type = "channel",
        title = c.name,
        avatarUrl = c.avatarUrl,
        lastText = last?.get("text")?.let { (it as? JsonPrimitive)?.content } ?: "\u041a\u0430\u043d\u0430\u043b \u00b7 @${c.slug}",
        lastAt = parseServerTime(last?.get("createdAt")) ?: parseServerTime(json["createdAt"]),
        pinned = json.bool("pinned"),
        muted = json.bool("muted"),
        membersCount = c.subscribers,
        channelOwner = c.owner,
    )
}

/** Один общий список на вкладку «Чаты» без дублей по id, сортировка по закреплению и времени. */
fun mergeChannelRows(chats: List<ChatSummary>, channels: List<ChatSummary>): List<ChatSummary> =
    (chats + channels).distinctBy { it.id }.sortedWith(
        compareByDescending<ChatSummary> { it.pinned }.thenByDescending { it.lastAt },
    )
