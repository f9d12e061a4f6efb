/*
 * Resolves the direct chat id through the view model and opens the chat screen, reporting any
 * failure other than cancellation in the snackbar.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import java.util.concurrent.CancellationException
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.tree.family.KinPerson

/** Opens the direct chat with [creator] and navigates to it; errors are shown in [snackbar]. */
internal suspend fun openDirectChat(
    vm: LivingTreeViewModel,
    creator: String,
    nav: NavHostController,
    person: KinPerson,
    snackbar: SnackbarHostState,
) {
    try {
        val chatId = vm.directChatWith(creator)
        // A person with an empty name falls back to the generic chat title, so the route never
        // carries a blank title.
        val title = person.fio.ifEmpty { "Чат" }
        nav.navigate(ChatRoute(chatId = chatId, title = title, peerId = creator, type = "direct"))
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine stops instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        snackbar.showSnackbar("Ошибка: ${ApiErrors.message(e)}")
    }
}
