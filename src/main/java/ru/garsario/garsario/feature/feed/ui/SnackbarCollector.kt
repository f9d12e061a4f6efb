/*
 * Bridges a String flow to a SnackbarHostState.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

// Показывает каждое полученное сообщение в снекбаре.
internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar closes, so the next message is not collected until
     * this one is gone.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
