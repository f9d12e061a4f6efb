package ru.garsario.garsario.feature.voting.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.feature.events.common.sectionInstant
import ru.garsario.garsario.feature.events.common.sectionInt
import ru.garsario.garsario.feature.events.common.sectionIsNull
import ru.garsario.garsario.feature.events.common.sectionString
import ru.garsario.garsario.feature.events.common.sectionTrue

/**
 * Голосование. options[i].voters != null = «голосовавших можно посмотреть».
 * pendingApproval = approvedAt ещё null. myOptionId=null = ещё не голосовал.
 */
data class Poll(
    val id: String,
    val question: String,
    val votesPublic: Boolean = false,
    val allowCustom: Boolean = false,
    val closesAt: Instant? = null,
    val closed: Boolean = false,
    val total: Int = 0,
    val myOptionId: String? = null,
    val options: List<PollOption> = emptyList(),
    val pendingApproval: Boolean = false,
) {
    /** Закрыт вручную или истёк срок closesAt. */
    fun isClosed(now: Instant): Boolean =
        closed || (closesAt != null && !closesAt.isAfter(now))

    /** Результаты видны после голоса либо после закрытия (через любой путь). */
    fun showsResults(now: Instant): Boolean = myOptionId != null || isClosed(now)

    /** Есть ли хоть один вариант с непустым списком голосовавших. */
    val hasVisibleVoters: Boolean get() = options.any { !it.voters.isNullOrEmpty() }

    /**
     * Parsing is lenient except for id: missing fields fall back to defaults, and total is taken
     * as sent rather than summed from option counts.
     */
    companion object {
        /**
         * Throws IllegalStateException when id is absent. Non-object entries in options are
         * skipped, and any option whose parse throws is dropped instead of failing the whole poll.
         * pendingApproval is set from sectionIsNull on approvedAt.
         */
        fun fromJson(j: JsonObject): Poll = Poll(
            id = j.sectionString("id") ?: error("голосование без id"),
            question = j.sectionString("question").orEmpty(),
            votesPublic = j.sectionTrue("votesPublic"),
            allowCustom = j.sectionTrue("allowCustom"),
            closesAt = j.sectionInstant("closesAt"),
            closed = j.sectionTrue("closed"),
            total = j.sectionInt("total") ?: 0,
            myOptionId = j.sectionString("myOptionId"),
            // Битые варианты пропускаются
            options = (j["options"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let { o -> runCatching { PollOption.fromJson(o) }.getOrNull() } }
                ?: emptyList(),
            pendingApproval = j.sectionIsNull("approvedAt"),
        )
    }
}
