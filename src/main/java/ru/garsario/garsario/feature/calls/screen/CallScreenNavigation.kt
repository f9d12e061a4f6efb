/*
 * Adds the call screen and the invite screen to a navigation graph, each keyed by its route type.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.CallRoute
import ru.garsario.garsario.app.nav.InviteRoute
import ru.garsario.garsario.feature.calls.screen.invite.InviteScreen

/** Подключение экрана звонка и экрана приглашения в граф навигации. */
fun NavGraphBuilder.callScreenGraph(nav: NavHostController) {
    // The back-stack entry holds the route's arguments, and passing the controller lets the screen
    // navigate onward by itself.
    composable<CallRoute> { entry -> CallScreen(entry, nav) }
    composable<InviteRoute> { entry -> InviteScreen(entry, nav) }
}
