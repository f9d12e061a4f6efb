/*
 * Adds the four voting destinations to the navigation graph, each keyed by a typed route class.
 * Destinations that need arguments decode their route from the back-stack entry with toRoute and
 * pass its fields to the screen. Each back action calls popFrom with that destination's own entry.
 */
package ru.garsario.garsario.feature.voting.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.garsario.garsario.app.nav.CreatePollRoute
import ru.garsario.garsario.app.nav.PollArchiveRoute
import ru.garsario.garsario.app.nav.PollDetailsRoute
import ru.garsario.garsario.app.nav.VotingRoute
import ru.garsario.garsario.feature.events.common.popFrom

fun NavGraphBuilder.votingGraph(nav: NavHostController) {
    // Here and in the archive, onNavigate passes its route object straight to navigate, so the
    // screen picks the destination.
    composable<VotingRoute> { entry ->
        VotingScreen(
            onBack = { nav.popFrom(entry) },
            onNavigate = { nav.navigate(it) },
        )
    }
    // The create screen may open with its question already filled in from the route argument.
    composable<CreatePollRoute> { entry ->
        val args = entry.toRoute<CreatePollRoute>()
        CreatePollScreen(
            initialQuestion = args.initialQuestion,
            onBack = { nav.popFrom(entry) },
        )
    }
    // Only the poll id is passed on, and the details screen loads the rest itself.
    composable<PollDetailsRoute> { entry ->
        val args = entry.toRoute<PollDetailsRoute>()
        PollDetailsScreen(
            pollId = args.pollId,
            onBack = { nav.popFrom(entry) },
        )
    }
    composable<PollArchiveRoute> { entry ->
        PollArchiveScreen(
            onBack = { nav.popFrom(entry) },
            onNavigate = { nav.navigate(it) },
        )
    }
}
