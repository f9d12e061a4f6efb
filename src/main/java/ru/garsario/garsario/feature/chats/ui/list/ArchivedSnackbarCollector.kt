/*
 * Shows each string the collected flow emits as a snackbar, suspending until that snackbar is
 * dismissed or times out.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class ArchivedSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
