/*
 * Shows a snackbar with a fixed status-check error message and suspends until it closes.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.material3.SnackbarHostState

private suspend fun SnackbarHostState.ArchivedAvatarErrorSnackbar() {
    showSnackbar(
        message = "Не удалось проверить статусы. Попробуйте ещё раз",
    )
}
