/*
 * Asks UserCardViewModel for the direct chat id of the tile's user. On success it opens a direct
 * ChatRoute built from the tile's id, name and avatar through the call view model. On failure it
 * calls chatFailed with a message built by ApiErrors.
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel

private suspend fun openTileChat(
    cards: UserCardViewModel,
    tile: CallTile,
    vm: CallScreenViewModel,
) {
    cards.directChatId(tile.id)
        .onSuccess { chatId ->
            vm.openChat(
                ChatRoute(
                    chatId = chatId,
                    title = tile.name,
                    peerId = tile.id,
                    type = "direct",
                    avatarUrl = tile.avatarUrl,
                ),
            )
        }
        .onFailure { e ->
            vm.chatFailed("Не удалось открыть переписку: ${ApiErrors.message(e)}")
        }
}
