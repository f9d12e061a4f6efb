/*
 * Builds the JSON move command for a from/to square pair with an optional promotion string.
 */
package ru.garsario.garsario.feature.chats.ui.games

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal data class ChessMove(
    val from: Int,
    val to: Int,
    val promotion: String?,
) {
    fun command(): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("move"))
        put("from", JsonPrimitive(from))
        put("to", JsonPrimitive(to))
        // A null promotion leaves the key out rather than writing JsonNull.
        promotion?.let { put("promotion", JsonPrimitive(it)) }
    }
}
