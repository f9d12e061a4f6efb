/*
 * Shows each collected string as a snackbar; emit suspends until showSnackbar returns, so messages
 * display one after another.
 */
package ru.garsario.garsario.feature.moderation.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class AdminModerationSnackbarCollector(private val snackbar: SnackbarHostState) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
