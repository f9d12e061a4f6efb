package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import ru.garsario.garsario.core.model.SystemAccount

/** Одна строка списка чатов (то, что хранит таблица `chats`, см. [db.ChatRow]). */
data class ChatSummary(
    val id: String,
    val type: String,
    val title: String? = null,
    val avatarUrl: String? = null,
    val peerId: String? = null,
    val systemKey: String? = null,
    val isPrivate: Boolean = false,
    val familyId: String? = null,
    val lastText: String? = null,
    val lastAt: Instant? = null,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val lastSenderId: String? = null,
    val lastSenderName: String? = null,
    val lastKind: String? = null,
    val lastDurationMs: Long? = null,
    val lastListened: Boolean = false,
    val lastCallMissed: Boolean = false,
    val lastCallVideo: Boolean = false,
    val lastStatus: String? = null,
    val peerHasStatus: Boolean = false,
    val membersCount: Int = 0,
    val archived: Boolean = false,
    val markedUnread: Boolean = false,
    val clearedAt: Instant? = null,
    val peerBlocked: Boolean = false,
    /** Локальное имя собеседника из контактов (не хранится). */
    val peerName: String? = null,
    /** Строка канала: текущий пользователь — владелец канала. */
    val channelOwner: Boolean = false,
) {
    /** Личный диалог с собеседником. */
    val isDirect: Boolean get() = type == "direct" || peerId != null

    /** Системный чат (админы, предложения, события, анонсы, голосования). */
    val isSystem: Boolean get() = systemKey != null

    /** Диалог с системным аккаунтом. */
    val isSystemAccount: Boolean get() = SystemAccount.isSystem(peerId)

    /** Писать в чат нельзя: собеседник — системный аккаунт. */
    val readOnly: Boolean get() = isSystemAccount

    /** Есть непрочитанное или чат помечен непрочитанным. */
    val hasUnread: Boolean get() = unread > 0 || markedUnread

    companion object {
        /** Чат из JSON сервера (`GET chats`, ответы создания чата, push); без `id` — исключение. */
        fun fromJson(j: JsonObject): ChatSummary = ChatSummary(
            id = j.str("id") ?: error("чат без id"),
            type = j.str("type") ?: "direct",
            title = j.str("title"),
            avatarUrl = j.str("avatarUrl"),
            peerId = j.str("peerId"),
            systemKey = j.str("systemKey"),
            isPrivate = j.flag("isPrivate"),
            familyId = j.str("familyId"),
            lastText = j.str("lastText"),
            lastAt = parseServerTime(j["lastAt"]),
            unread = j.long("unread")?.toInt() ?: 0,
            pinned = j.flag("pinned"),
            muted = j.flag("muted"),
            lastSenderId = j.str("lastSenderId"),
            lastSenderName = j.str("lastSenderName"),
            lastKind = j.str("lastKind"),
            lastDurationMs = j.long("lastDurationMs"),
            lastListened = j.flag("lastListened"),
            lastCallMissed = j.flag("lastCallMissed"),
            lastCallVideo = j.flag("lastCallVideo"),
            lastStatus = j.str("lastStatus"),
            peerHasStatus = j.flag("peerHasStatus"),
            membersCount = j.long("membersCount")?.toInt() ?: 0,
            archived = j.flag("archived"),
            markedUnread = j.flag("markedUnread"),
            clearedAt = parseServerTime(j["clearedAt"]),
            peerBlocked = j.flag("peerBlocked"),
            peerName = j.str("peerName"),
        )
    }
}

/** ISO-8601 время сервера (`2024-05-01T10:00:00.123Z` или со смещением); иначе null. */
fun parseServerTime(e: JsonElement?): Instant? {
    val s = (e as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
    return runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
}

@JvmName("parseServerTimeOf")
fun JsonElement?.parseServerTime(): Instant? = parseServerTime(this)

internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

internal fun JsonObject.flag(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull == true
