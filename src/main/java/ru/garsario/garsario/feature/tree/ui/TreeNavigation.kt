/*
 * Registers two typed destinations in the navigation graph. The relatives tree screen receives its
 * decoded route arguments, and the family settings screen's back action pops the back stack.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import ru.garsario.garsario.app.nav.FamilySettingsRoute
import ru.garsario.garsario.app.nav.RelativesTreeRoute

fun NavGraphBuilder.treeGraph(nav: NavHostController) {
    composable<RelativesTreeRoute> { entry ->
        val route = entry.toRoute<RelativesTreeRoute>()
        RelativesTreeScreen(
            focusId = route.focusId,
            path = route.path,
            nav = nav,
        )
    }
    composable<FamilySettingsRoute> {
        FamilySettingsScreen(onBack = { nav.popBackStack() })
    }
}
