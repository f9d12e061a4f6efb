package ru.garsario.garsario.feature.chats.ui.chat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.feature.chats.data.parseServerTime

/**
 * Online-статус собеседника в ЛС. `parse` разбирает снимок presence,
 * `applyEvent` — push-событие `presence:update`.
 *
 * При `hidden=true` вместо времени показываем «был(а) недавно».
 */
internal object ChatPresence {

    /** Lenient-разбор снимка presence → модель; null → ничего не показываем. */
    fun parse(j: JsonObject?): PeerPresence? {
        // A missing snapshot gives null, and label() then also returns null, so no status line is
        // drawn.
        if (j == null) return null
        // A missing or non-boolean "online" or "hidden" counts as false. Any gender other than
        // "male" or "female" is dropped, so verb() falls back to «был(а)».
        return PeerPresence(
            online = j.flag("online") == true,
            lastSeenAt = parseServerTime(j["lastSeenAt"]),
            hidden = j.flag("hidden") == true,
            gender = j.text("gender")?.takeIf { g -> g == "male" || g == "female" },
        )
    }

    /**
     * Применяет push-событие presence к текущей модели. Слушаем только наш peer и
     * только события с флагом `online`; `hidden` сбрасывается, новое время (если есть)
     * применяется.
     */
    fun applyEvent(data: JsonElement?, peerId: String?, current: PeerPresence?): PeerPresence? {
        val d = data as? JsonObject ?: return null
        // Events for another user, or arriving while peerId is null, yield null rather than the
        // current model.
        if (peerId == null || d.text("userId") != peerId) return null
        // An event without a boolean "online" is ignored entirely, even if it carries a time.
        val online = d.flag("online") ?: return null
        // When there is no prior snapshot, the event is applied to a default PeerPresence.
        val base = current ?: PeerPresence()
        // When this yields null, the previously known time is kept.
        val newLastSeen = parseServerTime(d["lastSeenAt"])
        return base.copy(
            online = online,
            lastSeenAt = newLastSeen ?: base.lastSeenAt,
            hidden = false,
        )
    }

    /** Глагол: «был» / «была» / «был(а)» (пол неизвестен). */
    fun verb(gender: String?): String = when (gender) { "male" -> "был"; "female" -> "была"; else -> "был(а)" }

    /**
     * Лейбл статуса под именем: «в сети» / «был(а) недавно» / «был(а) сегодня в 12:40» /
     * «был(а) вчера в 12:40» / «был(а) 25 авг. в 12:40» / «был(а) 25 авг. 2024».
     * null → не рисуем.
     */
    fun label(presence: PeerPresence?, now: Instant, zone: ZoneId): String? {
        presence ?: return null
        val v = verb(presence.gender)
        // "hidden" is checked before "online", so a hidden peer never shows «в сети».
        if (presence.hidden) return "$v недавно"          // время скрыто приватностью
        if (presence.online) return "в сети"
        // An offline peer with no known time gets no label.
        val seen = presence.lastSeenAt ?: return null
        val seenDate = seen.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        // This counts calendar dates in the zone, not 24-hour spans. Seen at 23:50 with now at
        // 00:10 the next day gives 1, so the label says «вчера». A seen time later than now gives
        // a negative value and reads as «сегодня».
        val diffDays = ChronoUnit.DAYS.between(seenDate, today)
        val time = time(seen, zone)                       // 24ч всегда (без зависимости от локали)
        return when {
            diffDays <= 0L -> "$v сегодня в $time"
            diffDays == 1L -> "$v вчера в $time"
            // Older dates in the current year keep the time. Dates in another year drop the time
            // and show the year instead.
            seenDate.year == today.year -> "$v ${dayMonth(seenDate)} в $time"
            else -> "$v ${dayMonth(seenDate)} ${seenDate.year}"
        }
    }

    /** H:mm (час без ведущего нуля, минуты 2 цифры). */
    private fun time(instant: Instant, zone: ZoneId): String {
        val z = instant.atZone(zone)
        // Only the minute is padded, so 9 h 5 min gives "9:05".
        val min = z.minute.toString().padStart(2, '0')
        return "${z.hour}:$min"
    }

    private val MONTHS = listOf(
        "янв.", "февр.", "мар.", "апр.", "мая", "июн.",
        "июл.", "авг.", "сент.", "окт.", "нояб.", "дек.",
    )
    /**
     * monthValue runs 1..12 and maps to indices 0..11. May is in the genitive («мая»).
     */
    private fun dayMonth(date: LocalDate): String = "${date.dayOfMonth} ${MONTHS[date.monthValue - 1]}"

    // --- lenient-чтение сырого JsonObject ---
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.flag(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    /** Имя WS-события обновления presence. */
    const val EVENT = "presence:update"

    /** Имя WS-события снимка presence. */
    const val STATE = "presence:state"
}
