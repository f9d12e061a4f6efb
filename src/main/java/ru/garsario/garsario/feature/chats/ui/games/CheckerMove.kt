/*
 * Builds a JSON move command from an integer start point, an optional integer target and an
 * integer die value.
 */
package ru.garsario.garsario.feature.chats.ui.games

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal data class CheckerMove(
    val from: Int,
    val to: Int?,
    val die: Int,
) {
    // A missing target square is sent as an explicit null.
    fun command(): JsonObject = buildJsonObject {
        // Every command carries the type "move", the same tag ChessMove writes.
        put("type", JsonPrimitive("move"))
        put("from", JsonPrimitive(from))
        put("to", to?.let { JsonPrimitive(it) } ?: JsonNull)
        put("die", JsonPrimitive(die))
    }
}
