/*
 * Returned by engine.request through requestLocalGame: a party JSON object and a snapshot string.
 */
package ru.garsario.garsario.feature.chats.ui.games

import kotlinx.serialization.json.JsonObject

internal data class LocalGameResult(
    val party: JsonObject,
    val snapshot: String,
)
