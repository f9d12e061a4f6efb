/*
 * Shows each string a flow emits as a snackbar. showSnackbar suspends, so the next value waits
 * until the current one is dismissed.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
