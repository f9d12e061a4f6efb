/*
 * Holds one fixed message and shows it when invoked from a coroutine.
 */
package ru.garsario.garsario.feature.feed.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

// Показывает одно сообщение в снекбаре.
internal class SnackbarMessageAction(
    private val snackbar: SnackbarHostState,
    private val message: String,
) {
    /**
     * Returns only after the snackbar closes, since showSnackbar suspends until then.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar(message)
    }
}
