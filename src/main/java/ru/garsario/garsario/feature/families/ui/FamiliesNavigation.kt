/*
 * Registers six destinations on a navigation graph, each keyed by a type-safe route class and
 * drawing its screen with the shared controller.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.AdminModerationRoute
import ru.garsario.garsario.app.nav.CreateFamilyRoute
import ru.garsario.garsario.app.nav.FamiliesHubRoute
import ru.garsario.garsario.app.nav.FamilyDetailRoute
import ru.garsario.garsario.app.nav.FamilyModerationRoute
import ru.garsario.garsario.app.nav.FindFamilyRoute
import ru.garsario.garsario.feature.moderation.ui.AdminModerationScreen

fun NavGraphBuilder.familiesGraph(nav: NavHostController) {
    // Only the hub also gets its back stack entry's saved state handle, a per-entry store that
    // other code holding the entry can read from or write to.
    composable<FamiliesHubRoute> { entry ->
        FamiliesHubScreen(nav, entry.savedStateHandle)
    }
    composable<FindFamilyRoute> { FindFamilyScreen(nav) }
    composable<CreateFamilyRoute> { CreateFamilyScreen(nav) }
    composable<FamilyDetailRoute> { FamilyDetailScreen(nav) }
    composable<FamilyModerationRoute> { FamilyModerationScreen(nav) }
    // This screen comes from the moderation feature package but is registered in this graph.
    composable<AdminModerationRoute> { AdminModerationScreen(nav) }
}
