/*
 * Turns call-screen events into navigation on the given controller. Close calls popFrom with this
 * screen's entry, OpenInvite pushes InviteRoute for the room, and OpenChat also calls popFrom
 * before deciding whether to push the chat route.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import kotlinx.coroutines.flow.FlowCollector
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.InviteRoute
import ru.garsario.garsario.feature.events.common.popFrom

internal class CallScreenCollector(
    private val nav: NavHostController,
    private val entry: NavBackStackEntry,
) : FlowCollector<CallScreenEvent> {
    override suspend fun emit(value: CallScreenEvent) {
        when (value) {
            CallScreenEvent.Close -> nav.popFrom(entry)
            is CallScreenEvent.OpenInvite -> nav.navigate(InviteRoute(value.roomId))
            is CallScreenEvent.OpenChat -> {
                nav.popFrom(entry)
                val cur = nav.currentBackStackEntry
                // After the pop, the top back stack entry is read. If it is already a ChatRoute
                // with the same chatId, navigate is skipped, so the same chat is not pushed a
                // second time.
                val alreadyOpen = cur != null &&
                    cur.destination.hasRoute(ChatRoute::class) &&
                    cur.toRoute<ChatRoute>().chatId == value.chat.chatId
                if (!alreadyOpen) nav.navigate(value.chat)
            }
        }
    }
}
