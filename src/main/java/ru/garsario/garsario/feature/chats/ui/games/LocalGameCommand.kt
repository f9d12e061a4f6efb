/*
 * Wraps an optional JSON action that requestLocalGame passes to engine.request; null by default.
 */
package ru.garsario.garsario.feature.chats.ui.games

import kotlinx.serialization.json.JsonObject

internal class LocalGameCommand(
    val action: JsonObject? = null,
)
