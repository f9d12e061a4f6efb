package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Группы отзывов из JsonObject; группы без типа или с нулевым числом пропускаются. */
internal fun reactionGroups(j: JsonObject): List<ReactionGroup> =
    (j["reactionGroups"] as? JsonArray).orEmpty()
        .mapNotNull {
            // Non-object entries and entries missing type or count are skipped. Zero and negative
            // counts are dropped too.
            val o = it as? JsonObject ?: return@mapNotNull null
            val type = o.str("type") ?: return@mapNotNull null
            val count = o.int("count") ?: return@mapNotNull null
            if (count > 0) ReactionGroup(type, count) else null
        }

/** Целое по ключу: из строки, из числа или из дробного с отбрасыванием дробной части. */
internal fun JsonObject.int(key: String): Int? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    // A string must be a plain integer: "3" gives 3, but "3.5" gives null.
    if (primitive.isString) return primitive.content.toIntOrNull()
    // Fractions are truncated, so 2.9 gives 2. Numbers beyond Int go through Double and clamp to
    // the Int limits.
    return primitive.intOrNull ?: primitive.doubleOrNull?.toInt()
}
