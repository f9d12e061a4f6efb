package ru.garsario.garsario.feature.events.data

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInt
import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionIsNull
import ru.garsario.garsario.feature.events.common.sectionObject
import ru.garsario.garsario.feature.events.common.sectionString

/**
 * Событие для карточки в списке (`GET /events`). Сводка: дата/окно, связанная
 * семья, число участников и ответ текущего пользователя.
 *
 * `myRsvp` опционален: событие может не нести `rsvp` текущего пользователя —
 * трактуем как «не отвечал».
 */
data class FamilyEvent(
    val id: String,
    val title: String,
    val description: String? = null,
    val location: String? = null,
    val startsAt: Instant,
    val endsAt: Instant? = null,
    /** Имя связанной семьи (`family.name`). */
    val familyName: String? = null,
    /** Число участников (`_count.participants`). */
    val participantsCount: Int = 0,
    /** key RSVP текущего пользователя; null — не отвечал. */
    val myRsvp: String? = null,
    /** Ждёт подтверждения (`approvedAt == null`). */
    val pendingApproval: Boolean = false,
) {
    companion object {
        /**
         * The now parameter lets a batch share one fallback instant instead of calling
         * Instant.now() per event.
         */
        fun fromJson(j: JsonObject, now: Instant = Instant.now()): FamilyEvent {
            // Unlike every other field, a missing id throws IllegalStateException. Mapping a whole
            // response with a plain map therefore fails on one bad event.
            val id = checkNotNull(sectionString(j, "id")) { "мероприятие без id" }
            val title = sectionString(j, "title").orEmpty()
            val description = sectionString(j, "description")
            val location = sectionString(j, "location")
            // startsAt без значения или битый — считаем за сейчас, чтобы событие не рушило список.
            val startsAt = sectionInstant(j, "startsAt") ?: now
            val endsAt = sectionInstant(j, "endsAt")
            // The family name is nested under family.name; a missing family object leaves
            // familyName null.
            val family = sectionObject(j, "family")
            val familyName = family?.let { sectionString(it, "name") }
            // The count lives at _count.participants; a missing object or field gives 0.
            val count = sectionObject(j, "_count")
            // myRsvp stays null when absent, unlike a participant's rsvp. pendingApproval depends
            // on how sectionIsNull treats approvedAt.
            return FamilyEvent(
                id = id,
                title = title,
                description = description,
                location = location,
                startsAt = startsAt,
                endsAt = endsAt,
                familyName = familyName,
                participantsCount = (count?.let { sectionInt(it, "participants") }) ?: 0,
                myRsvp = sectionString(j, "myRsvp"),
                pendingApproval = sectionIsNull(j, "approvedAt"),
            )
        }
    }
}
