/*
 * Adds three destinations to a navigation graph, one for message search, one for new chat and one
 * for subgroups. Each is matched by its route type and renders its screen with the shared
 * NavHostController, so that screen can navigate on.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.MessageSearchRoute
import ru.garsario.garsario.app.nav.NewChatRoute
import ru.garsario.garsario.app.nav.SubgroupsRoute
import ru.garsario.garsario.feature.chats.ui.newchat.NewChatScreen
import ru.garsario.garsario.feature.chats.ui.search.MessageSearchScreen
import ru.garsario.garsario.feature.chats.ui.subgroups.SubgroupsScreen

/** MessageSearch + NewChat + Subgroups routes. */
fun NavGraphBuilder.chatsListGraph(nav: NavHostController) {
    // The route's back-stack entry is unused, so no route arguments reach these screens.
    composable<MessageSearchRoute> {
        MessageSearchScreen(nav)
    }
    composable<NewChatRoute> {
        NewChatScreen(nav)
    }
    composable<SubgroupsRoute> {
        SubgroupsScreen(nav)
    }
}
