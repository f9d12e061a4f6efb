/*
 * Shows each emitted string as a snackbar.
 */
package ru.garsario.garsario.feature.safety.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class AdminReportsScreenSnackbarCollector(
    private val snackbar: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until dismissed, so messages appear one at a time.
        snackbar.showSnackbar(value)
    }
}
