/*
 * Shows a snackbar with the fixed microphone/camera access message and suspends until showSnackbar
 * returns.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.compose.material3.SnackbarHostState

private class PermissionSnackbar(
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        snackbar.showSnackbar("Нужен доступ к микрофону/камере")
    }
}
