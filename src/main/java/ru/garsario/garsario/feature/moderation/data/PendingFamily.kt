/*
 * Turns one JSON object describing a family awaiting approval into a PendingFamily value. Missing
 * optional fields fall back to defaults, while a missing id stops parsing with an exception.
 */
package ru.garsario.garsario.feature.moderation.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

import ru.garsario.garsario.core.util.Names

/**
 * Семья, ожидающая одобрения: название, описание, имя создателя и число участников.
 */
data class PendingFamily(
    val id: String,
    val name: String,
    val description: String?,
    val creatorName: String,
    val members: Int,
) {
    companion object {
        // Имя создателя собирается из объекта createdBy, число участников — из _count.memberships.
        fun fromJson(j: JsonObject): PendingFamily {
            // A missing or non-object createdBy leaves card null, so creator becomes an empty
            // string and the placeholder name is used.
            val card = j["createdBy"] as? JsonObject
            val creator = card?.let {
                Names.composeFullName(it.str("lastName"), it.str("firstName"), it.str("middleName"), it.str("maidenName"))
            } ?: ""
            // A member count that is absent, not a primitive, or not an integer, such as "12a",
            // yields 0.
            return PendingFamily(
                id = j.str("id") ?: error("фамилия без id"),
                name = j.str("name").orEmpty(),
                description = j.str("description"),
                creatorName = creator.ifEmpty { "Пользователь" },
                members = (j["_count"] as? JsonObject)
                    ?.get("memberships")?.let { (it as? JsonPrimitive)?.intOrNull } ?: 0,
            )
        }
    }
}
