/*
 * Turns each one-shot chat-info event into its UI effect: opening a route, showing a snackbar,
 * returning home after leaving a group, or sharing an exported chat file. Navigation and snackbar
 * helpers get the separate scope, not the collecting coroutine.
 */
package ru.garsario.garsario.feature.chats.ui.info

import android.content.Context
import android.content.Intent

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.app.nav.HomeRoute
import ru.garsario.garsario.feature.chats.ui.chat.go
import ru.garsario.garsario.feature.chats.ui.chat.showSnack
import ru.garsario.garsario.feature.chats.ui.media.common.fileProviderUri

/** Коллектор one-shot событий `Flow<ChatInfoEvent>`. */
internal class ChatInfoEventCollector(
    private val vm: ChatInfoViewModel,
    private val launchedEffectScope: CoroutineScope,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val nav: NavHostController,
    private val context: Context,
) : FlowCollector<ChatInfoEvent> {

    override suspend fun emit(value: ChatInfoEvent) {
        when (value) {
            is ChatInfoEvent.Open -> go(nav, scope, snackbar, value.route)
            is ChatInfoEvent.Snack -> showSnack(scope, snackbar, value.text)
            is ChatInfoEvent.GroupLeft -> vm.consumeGroupLeft(value) {
                // popBackStack returns false when HomeRoute is not on the back stack, and only
                // then is home navigated to anew.
                if (!nav.popBackStack<HomeRoute>(inclusive = false)) {
                    nav.navigate(HomeRoute) {
                        // Clearing the whole graph, start destination included, keeps Back from
                        // reopening the left group's screens.
                        popUpTo(nav.graph.id) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            }
            is ChatInfoEvent.ShareFile -> runCatching {
                // The read-URI grant added below lets the chosen app open this content URI.
                val uri = context.fileProviderUri(value.file)
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, "Переписка «${value.title}»")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A failure here or while building the URI is caught by runCatching and reported
                // as a snackbar.
                context.startActivity(Intent.createChooser(send, "Экспорт чата"))
            }.onFailure { showSnack(scope, snackbar, "Не удалось открыть «Поделиться»") }
        }
    }
}
