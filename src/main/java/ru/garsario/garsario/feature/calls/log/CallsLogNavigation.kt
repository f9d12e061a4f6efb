/*
 * Registers the calls-log destination, showing CallsLogScreen with the same controller for
 * CallsLogRoute.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.CallsLogRoute

fun NavGraphBuilder.callsLogGraph(nav: NavHostController) {
    composable<CallsLogRoute> {
        CallsLogScreen(nav)
    }
}
