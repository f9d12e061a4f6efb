/*
 * Shows a long camera-access snackbar with a settings action and no dismiss button, suspending
 * until it closes, then calls openAppSettings only if that action was tapped.
 */
package ru.garsario.garsario.feature.statuses.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun showCameraPermissionSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    when (snackbarHostState.showSnackbar(
        message = "Нужен доступ к камере, чтобы сделать фото",
        actionLabel = "Открыть настройки",
        withDismissAction = false,
        duration = SnackbarDuration.Long
    )) {
        // A dismissal or timeout does nothing.
        SnackbarResult.ActionPerformed -> openAppSettings(context)
        else -> Unit
    }
}
