/*
 * Shows each string emitted by a collected flow as a snackbar.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    /**
     * Because showSnackbar suspends until the snackbar is dismissed, later emissions wait their
     * turn.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
