/*
 * Registers the contacts-match destination and hands its screen two callbacks: one that closes it
 * and one that opens any route single-top. The route's popOnDone flag decides whether closing
 * returns to Home or just pops this screen.
 */
package ru.garsario.garsario.feature.contacts.ui

import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.nav.ContactsMatchRoute
import ru.garsario.garsario.app.nav.HomeRoute

fun NavGraphBuilder.contactsGraph(nav: NavHostController) {
    composable<ContactsMatchRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<ContactsMatchRoute>()
        val popOnDone = route.popOnDone
        // Keyed on the entry and flag so the callback stays stable across recompositions.
        val onClose: () -> Unit = remember(nav, backStackEntry, popOnDone) {
            {
                nav.closeMatch(backStackEntry, popOnDone)
            }
        }
        val onNavigate: (Any) -> Unit = remember(nav) {
            { dest ->
                nav.navigate(dest) { launchSingleTop = true }
            }
        }
        ContactsMatchScreen(
            onDone = onClose,
            onOpenRoute = onNavigate,
        )
    }
}

private fun NavHostController.closeMatch(entry: NavBackStackEntry, popOnDone: Boolean) {
    // Acts only while this screen is on top, so a late or repeated onDone cannot pop another
    // screen.
    if (currentBackStackEntry?.id == entry.id) {
        if (popOnDone) {
            // Pop back to Home; if Home isn't in the back stack, open it instead.
            val popped = popBackStack<HomeRoute>(inclusive = false)
            if (!popped) {
                navigate(HomeRoute) {
                    // Clearing the whole graph leaves Home as the sole back-stack entry.
                    popUpTo(graph.id) { inclusive = true }
                }
            }
        } else {
            // Without popOnDone, returns to whichever screen opened this one.
            popBackStack()
        }
    }
}
