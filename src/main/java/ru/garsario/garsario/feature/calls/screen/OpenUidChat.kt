/*
 * Resolves the direct chat id for a uid and asks the call view model to open it as a direct
 * ChatRoute. A failure is reported through chatFailed with the ApiErrors message.
 */
package ru.garsario.garsario.feature.calls.screen

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.profile.ui.UserCardViewModel

/// Открывает личную переписку по uid. Имя и аватар берём
/// с уже загруженной плитки.
private suspend fun openUidChat(
    cards: UserCardViewModel,
    uid: String,
    vm: CallScreenViewModel,
    tile: CallTile,
) {
    // The uid serves as both the lookup key and peerId, and nothing requires it to equal tile.id.
    cards.directChatId(uid)
        .onSuccess { chatId ->
            vm.openChat(
                ChatRoute(
                    chatId = chatId,
                    title = tile.name,
                    peerId = uid,
                    type = "direct",
                    avatarUrl = tile.avatarUrl,
                ),
            )
        }
        .onFailure { e ->
            vm.chatFailed("Не удалось открыть переписку: ${ApiErrors.message(e)}")
        }
}
