package ru.garsario.garsario.feature.announcements.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import ru.garsario.garsario.app.nav.AnnouncementsRoute

fun NavGraphBuilder.announcementsGraph(nav: NavHostController) {
    // Navigating elsewhere uses launchSingleTop, so re-requesting the current top destination does
    // not stack a second copy.
    composable<AnnouncementsRoute> { entry ->
        AnnouncementsScreen(
            onBack = {
                // Pop only while this entry is still on top, so repeated taps don't pop further
                if (nav.currentBackStackEntry?.id == entry.id) nav.popBackStack()
            },
            onNavigate = { route ->
                nav.navigate(route) { launchSingleTop = true }
            }
        )
    }
}
