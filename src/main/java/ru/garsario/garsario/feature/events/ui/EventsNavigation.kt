/*
 * Registers five destinations in a navigation graph, one per route class, and hands each its
 * screen composable. Every destination gets a back callback built from the shared controller and
 * its own back stack entry. Calendar, list and archive also get a navigate callback, while create
 * and details read their arguments back from the entry with toRoute.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.nav.CreateEventRoute
import ru.garsario.garsario.app.nav.EventDetailsRoute
import ru.garsario.garsario.app.nav.EventsArchiveRoute
import ru.garsario.garsario.app.nav.EventsCalendarRoute
import ru.garsario.garsario.app.nav.EventsListRoute
import ru.garsario.garsario.feature.events.common.popFrom

fun NavGraphBuilder.eventsGraph(nav: NavHostController) {
    composable<EventsCalendarRoute> { entry ->
        val back = remember(nav, entry) { { nav.popFrom(entry) } }
        // Takes an untyped route object and passes it straight to the controller; it is keyed on
        // nav alone because it does not use the entry.
        val navigate = remember(nav) { { r: Any -> nav.navigate(r) } }
        EventsCalendarScreen(
            onBack = back,
            onNavigate = navigate,
        )
    }
    composable<EventsListRoute> { entry ->
        val back = remember(nav, entry) { { nav.popFrom(entry) } }
        val navigate = remember(nav) { { r: Any -> nav.navigate(r) } }
        EventsListScreen(
            onBack = back,
            onNavigate = navigate,
        )
    }
    composable<CreateEventRoute> { entry ->
        val args = entry.toRoute<CreateEventRoute>()
        val back = remember(nav, entry) { { nav.popFrom(entry) } }
        CreateEventScreen(
            initialTitle = args.initialTitle,
            onBack = back,
        )
    }
    composable<EventDetailsRoute> { entry ->
        val args = entry.toRoute<EventDetailsRoute>()
        val back = remember(nav, entry) { { nav.popFrom(entry) } }
        EventDetailsScreen(
            eventId = args.eventId,
            onBack = back,
        )
    }
    composable<EventsArchiveRoute> { entry ->
        val back = remember(nav, entry) { { nav.popFrom(entry) } }
        val navigate = remember(nav) { { r: Any -> nav.navigate(r) } }
        EventsArchiveScreen(
            onBack = back,
            onNavigate = navigate,
        )
    }
}
