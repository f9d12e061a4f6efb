/*
 * Parses a directed link between two tree members from JSON.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonObject

/** Связь между двумя узлами древа: пара (fromId, toId) и её тип. */
data class TreeRelation(
    val id: String,
    val type: String,
    val fromId: String,
    val toId: String
) {
    companion object {
        /**
         * All four fields are required strings; any missing or non-string one throws
         * IllegalStateException via error.
         */
        fun fromJson(j: JsonObject) = TreeRelation(
            id = j.str("id") ?: error("связь без id"),
            type = j.str("type") ?: error("связь без типа"),
            fromId = j.str("fromId") ?: error("связь без fromId"),
            toId = j.str("toId") ?: error("связь без toId")
        )
    }
}
