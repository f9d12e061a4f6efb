/*
 * Registers the formal tree screen as the TreeRoute destination of a navigation graph, giving it
 * the host controller for onward navigation.
 */
package ru.garsario.garsario.feature.tree.formal

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.TreeRoute
import ru.garsario.garsario.feature.tree.formal.ui.FormalTreeScreen

/** Точка входа формального дерева. */
fun NavGraphBuilder.formalTreeGraph(nav: NavHostController) {
    composable<TreeRoute> { FormalTreeScreen(nav) }
}
