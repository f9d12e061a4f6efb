/*
 * Shows one fixed message, chosen at construction, in the given SnackbarHostState each time it is
 * invoked.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.material3.SnackbarHostState

/** Показать короткое сообщение снекбаром. */
class ShowSnackbarMessage(
    private val snackbar: SnackbarHostState,
    private val message: String,
) {
    /**
     * Suspends the caller until the snackbar is dismissed.
     */
    suspend operator fun invoke() {
        snackbar.showSnackbar(message)
    }
}
