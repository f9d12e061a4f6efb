/*
 * Collects StatusesEvent values and shows each Toast's text in a snackbar, launched in the given
 * scope.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Обрабатывает одноразовые события: здесь только тосты.
 */
class ToastEventCollector(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : FlowCollector<StatusesEvent> {
    /**
     * Returns without waiting for the snackbar, so the flow is not held up while one is shown.
     */
    override suspend fun emit(event: StatusesEvent) {
        // Only the Toast case is handled, and the host shows one snackbar at a time, so later
        // launches wait.
        when (event) {
            is StatusesEvent.Toast -> scope.launch { snackbar.showSnackbar(event.text) }
        }
    }
}
