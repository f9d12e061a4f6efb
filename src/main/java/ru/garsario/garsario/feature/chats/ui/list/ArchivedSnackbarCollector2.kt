/*
 * Turns each emitted string into a snackbar message; because showSnackbar suspends, the next value
 * waits until the current one closes.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class ArchivedSnackbarCollector2(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
