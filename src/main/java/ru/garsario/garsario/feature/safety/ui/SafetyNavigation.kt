/*
 * Registers the account deletion and moderation report screens in the navigation graph, keyed by
 * typed route classes.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.garsario.garsario.app.nav.AdminReportsRoute
import ru.garsario.garsario.app.nav.DeleteAccountRoute
import ru.garsario.garsario.feature.settings.ui.popFrom

/**
 * Маршруты безопасности: удаление аккаунта и список жалоб для модерации.
 */
fun NavGraphBuilder.safetyGraph(nav: NavHostController) {
    composable<DeleteAccountRoute> {
        // Back passes this screen's own back stack entry to popFrom.
        DeleteAccountScreen(onBack = { nav.popFrom(it) })
    }
    composable<AdminReportsRoute> {
        AdminReportsScreen(onBack = { nav.popFrom(it) })
    }
}
