/*
 * Shows each emitted string as a snackbar message, suspending until that snackbar is dismissed or
 * times out.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class RelativesTreeSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
