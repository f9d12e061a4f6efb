/*
 * Adapts a (kind, body) callback by passing both arguments unchanged to the view model's action.
 */
package ru.garsario.garsario.feature.chats.ui.games

import kotlinx.serialization.json.JsonObject

private class ActionHandler(private val viewModel: ChatGamesViewModel) : (String, JsonObject?) -> Unit {
    override fun invoke(kind: String, body: JsonObject?) { viewModel.action(kind, body) }
}
