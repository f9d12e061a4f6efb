/*
 * Coroutine block that shows one fixed message as a snackbar; it suspends until that snackbar is
 * dismissed.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class SnackbarShower(
    private val snackbar: SnackbarHostState,
    private val message: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar(message)
    }
}
