package ru.garsario.garsario.feature.calls.log

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.core.util.RuFormats

/**
 * Запись журнала звонков; системные записи помечены [systemKey].
 */
data class CallLogEntry(
    val id: String,
    val chatId: String,
    /** Тип чата, например `direct` или `group`. */
    val chatType: String,
    val chatTitle: String?,
    val chatAvatarUrl: String?,
    /** Собеседник в прямом чате. */
    val peerId: String?,
    /** Ключ системной записи; с неё обратный вызов недоступен. */
    val systemKey: String?,
    /** Звонок исходящий с точки зрения пользователя. */
    val outgoing: Boolean,
    val callerName: String,
    val callerId: String?,
    val callerAvatarUrl: String?,
    val missed: Boolean,
    val durationSec: Int,
    val video: Boolean,
    val createdAt: Instant,
) {
    /** С системной записи обратный вызов недоступен. */
    val callable: Boolean get() = systemKey == null

    val isDirect: Boolean get() = chatType == "direct"

    /**
     * Заголовок записи: название чата без пробелов по краям, а при его отсутствии — [NO_NAME].
     */
    val title: String
      get() {
        // Trimming first makes a whitespace-only title such as "   " fall back to NO_NAME as well.
        val raw = chatTitle?.trim()
        return if (raw.isNullOrEmpty()) NO_NAME else raw
      }

    val missedIncoming: Boolean
      get() = missed && !outgoing

    /** Подпись статуса звонка. */
    val statusLabel: String
      get() = when {
        // The missed-and-outgoing case must come before plain missed; otherwise an unanswered
        // outgoing call would read as "Пропущенный". Keep this order in step with direction.
        missed && outgoing -> "Не ответили"
        missed -> "Пропущенный"
        outgoing -> "Исходящий"
        else -> "Входящий"
      }

    /**
     * Подпись статуса, для состоявшегося звонка — вместе с длительностью.
     */
    val statusText: String
      get() = if (missed || durationSec <= 0) statusLabel else "$statusLabel · ${RuFormats.callLogDuration(durationSec)}"

    val direction: CallDirection
      get() = when {
        // Same branch order as statusLabel, so the icon and the label always agree.
        missed && outgoing -> CallDirection.MissedOutgoing
        missed -> CallDirection.Missed
        outgoing -> CallDirection.Made
        else -> CallDirection.Received
      }

    /** Имя звонившего показываем не в прямом чате и там, где оно не совпадает с заголовком записи. */
    val showCaller: Boolean
      get() = !isDirect && callerName.isNotEmpty() && callerName != title

    /**
     * Первое и второе слово заголовка для аватара.
     */
    val avatarWords: Pair<String?, String?>
      get() {
        // Example: "Анна Мария Петрова" gives ("Анна", "Мария"), and a single word gives ("Анна",
        // null).
        val parts = title.split(Regex("\\s+"))
        return parts.firstOrNull()?.takeIf { it.isNotEmpty() } to parts.getOrNull(1)
      }

    /**
     * Заголовок запроса вызова.
     */
    val confirmTitle: String
      get() = if (video) "Видеозвонок" else "Позвонить?"

    /** Текст запроса вызова с названием чата, если оно есть. */
    val confirmText: String
      get() {
        // Reads chatTitle rather than title, so an untitled chat gets the plain question instead
        // of NO_NAME.
        val name = chatTitle?.trim().orEmpty()
        return if (name.isEmpty()) "Позвонить?" else "Позвонить: $name"
      }

    companion object {
        /** Подпись записи без заголовка. */
        const val NO_NAME = "Без имени"

        /**
         * Returns null when id or chatId is absent. A missing chatType becomes "group", so such
         * entries never count as direct.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): CallLogEntry? {
            val id = j.str("id") ?: return null
            val chatId = j.str("chatId") ?: return null
            // Only the exact strings "outgoing" and "missed" set those flags. Duration is
            // truncated, e.g. 12.9 becomes 12, and non-numeric values become 0.
            return CallLogEntry(
                id = id,
                chatId = chatId,
                chatType = j.str("chatType") ?: "group",
                chatTitle = j.str("chatTitle"),
                chatAvatarUrl = j.str("chatAvatarUrl"),
                peerId = j.str("peerId"),
                systemKey = j.str("systemKey"),
                outgoing = j.str("direction") == "outgoing",
                callerName = j.str("callerName")?.trim().orEmpty(),
                callerId = j.str("callerId"),
                callerAvatarUrl = j.str("callerAvatarUrl"),
                missed = j.str("status") == "missed",
                durationSec = (j["durationSec"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0,
                video = (j["video"] as? JsonPrimitive)?.booleanOrNull == true,
                createdAt = HumanDate.parseServerDateOr(j["createdAt"], now),
            )
        }
    }
}
