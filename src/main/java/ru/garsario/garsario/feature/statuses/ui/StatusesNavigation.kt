/*
 * Registers the statuses destinations in a navigation graph, and the record-video screen closes by
 * popping its own route and everything above it.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.RecordVideoRoute
import ru.garsario.garsario.feature.statuses.ui.record.RecordVideoScreen

fun NavGraphBuilder.statusesGraph(nav: NavHostController) {
    composable<RecordVideoRoute> {
        RecordVideoScreen(
            onClose = { nav.popBackStack(RecordVideoRoute::class, inclusive = true) },
        )
    }
}
