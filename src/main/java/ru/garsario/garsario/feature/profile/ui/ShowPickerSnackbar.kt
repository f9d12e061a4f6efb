/*
 * Holds a snackbar host and a fixed message, and shows that message when invoked from a coroutine.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState

private class ShowPickerSnackbar(
    private val snackbar: SnackbarHostState,
    private val message: String,
) {
    suspend operator fun invoke() {
        snackbar.showSnackbar(message)
    }
}
