package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * «Инфо» сообщения: кто прочитал ([read]), кто получил, но не прочитал ([deliveredOnly]),
 * и у кого нет ни отметки получения, ни прочтения ([pending]).
 * [direct] — беседа 1-к-1; флаг [exact]: true — данные сервера, false — локальная сборка ([fallback]).
 */
data class MessageInfo(
    val direct: Boolean,
    val members: List<Member>,
    val exact: Boolean = true,
) {
    /** Прочитавшие, по возрастанию [Member.readAt]. */
    val read: List<Member> get() = members.filter { it.readAt != null }.sortedBy { it.readAt }

    /** Получили, но не прочитали, по возрастанию [Member.deliveredAt]. */
    val deliveredOnly: List<Member> get() = members
        .filter { it.readAt == null && it.deliveredAt != null }.sortedBy { it.deliveredAt }

    /** Без отметки получения и прочтения. */
    val pending: List<Member> get() = members.filter { it.readAt == null && it.deliveredAt == null }

    data class Member(
        val userId: String,
        val name: String,
        val avatarUrl: String?,
        val deliveredAt: Instant?,
        val readAt: Instant?,
    )

    companion object {
        /** Разбирает JSON с полями members/direct; участники без userId пропускаются. */
        fun fromJson(j: JsonObject): MessageInfo {
            // A missing or non-array members field gives an empty list; elements that are not
            // objects are dropped.
            val members = (j["members"] as? JsonArray).orEmpty().mapNotNull { el ->
                val m = el as? JsonObject ?: return@mapNotNull null
                val userId = m.str("userId") ?: return@mapNotNull null
                val readAt = parseServerTime(m["readAt"])
                // A read mark implies delivery, so a member with only readAt still gets a
                // deliveredAt and never lands in pending.
                val delivered = parseServerTime(m["deliveredAt"]) ?: readAt // прочитан ⇒ и получен
                // Blank avatar URLs become null; a missing name becomes an empty string.
                Member(userId, m.str("name")?.trim().orEmpty(), m.str("avatarUrl")?.takeIf { it.isNotBlank() }, delivered, readAt)
            }
            return MessageInfo(
                direct = (j["direct"] as? JsonPrimitive)?.booleanOrNull == true,
                members = members,
            )
        }

        /**
         * Локальная сборка по [ChatReadState]: для 1-к-1 — один собеседник, отметки которого не раньше
         * [createdAt]; не 1-к-1 — пустой список.
         */
        fun fallback(
            createdAt: Instant,
            state: ChatReadState?,
            direct: Boolean,
            peerName: String,
            peerAvatarUrl: String?,
        ): MessageInfo {
            if (!direct) return MessageInfo(false, emptyList(), exact = false)
            // Chat-wide marks older than this message don't cover it, while an equal time counts.
            // For example, created at 10:00:05 and read at 10:00:00 gives readAt null.
            val readAt = state?.readAt?.takeIf { !createdAt.isAfter(it) }
            // Falls back to the already filtered readAt, matching the rule in fromJson.
            val deliveredAt = state?.deliveredAt?.takeIf { !createdAt.isAfter(it) } ?: readAt
            return MessageInfo(
                direct = true,
                members = listOf(Member(
                    userId = "peer",
                    name = peerName,
                    avatarUrl = peerAvatarUrl,
                    deliveredAt = deliveredAt,
                    readAt = readAt,
                )),
                exact = false,
            )
        }
    }
}
