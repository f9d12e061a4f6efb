/*
 * Collects a flow of strings by showing each as a snackbar; emit suspends until showSnackbar
 * returns, so messages appear one after another.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class ThemeSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(
        value: String,
    ) {
        snackbar.showSnackbar(value)
    }
}
