/*
 * Shows each collected string in snackbar; showSnackbar suspends, so later emissions wait for the
 * current one.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
