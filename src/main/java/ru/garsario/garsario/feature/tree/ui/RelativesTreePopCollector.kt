/*
 * Pops the navigation back stack once for each Unit value the collected flow emits.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class RelativesTreePopCollector(
    private val nav: NavHostController,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        nav.popBackStack()
    }
}
