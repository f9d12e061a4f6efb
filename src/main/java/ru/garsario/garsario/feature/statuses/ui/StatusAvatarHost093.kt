/*
 * Shows the dialogs opened from an avatar with statuses, picking one by state.stage: a loading
 * notice, a choice between photo and statuses, a profile-photo viewer, or a full-screen statuses
 * viewer. The viewer stage opens the first author group from state.items in StatusesViewModel. It
 * calls onDismiss once that model's UI state reports grid mode, or at once when there is no
 * author. The stage comes from the caller; this code only reads it and reports choices through
 * onDismiss, onPhoto and onStatus.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.first
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.ui.media.view.PhotoViewerDialog
import ru.garsario.garsario.ui.motion.AlertDialog

private val progressLambda: @Composable () -> Unit = {
    CircularProgressIndicator()
}

private val cancelLambda: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

private val profilePhotoTextLambda: @Composable () -> Unit = {
    Text("Фото профиля")
}

private val profilePhotoNotSetLambda: @Composable () -> Unit = {
    Text("Фото профиля не установлено")
}

private val closeLambda: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

private val statusLambda: @Composable RowScope.() -> Unit = {
    Text("Статус")
}

private val profilePhotoButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Фото профиля")
}

@Composable
fun StatusAvatarHost093(
    state: StatusAvatarState093,
    nav: NavHostController,
    onDismiss: () -> Unit,
    onPhoto: () -> Unit,
    onStatus: () -> Unit
) {
    when (state.stage) {
        StatusAvatarStage093.Loading -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onDismiss) { Text("Отмена") } },
            title = { Text("Статусы: " + state.title) },
            text = { Text("Загрузка…") }
        )
        StatusAvatarStage093.Choice -> StatusAvatarChoice093(state.title, onDismiss, onPhoto, onStatus)
        StatusAvatarStage093.Photo -> {
            val url = state.avatarUrl
            // A null or blank avatar url shows a no-photo notice; otherwise a one-image viewer
            // opens at index 0 with state.title.
            if (url.isNullOrBlank()) AlertDialog(
                onDismiss,
                confirmButton = { TextButton(onDismiss) { Text("Закрыть") } },
                title = { Text("Фото") },
                text = { Text("Фото не установлено") }
            )
            else PhotoViewerDialog(listOf(Attachment("image", url, state.title)), 0, onDismiss)
        }
        StatusAvatarStage093.Viewer -> {
            // The viewer content below receives this same model instance.
            val model = hiltViewModel<StatusesViewModel>()
            val data = state.request
            // closeViewer runs whenever this stage leaves composition or the request or model
            // changes.
            DisposableEffect(model, data) { onDispose { model.closeViewer() } }
            // Lets the long-running effect below call the latest onDismiss without restarting.
            val currentDismiss = rememberUpdatedState(onDismiss)
            // Reset per request, so the spinner shows until openAuthor has been called for that
            // request.
            var opened by remember(data) { mutableStateOf(false) }
            // Opens the first author and closes the host once the viewer returns to the grid.
            LaunchedEffect(data) {
                // Only the first author group is opened; an empty grouping dismisses at once.
                val author = statusAuthors(state.items).firstOrNull()
                if (author == null) { currentDismiss.value() }
                else {
                    model.openAuthor(author, false)
                    opened = true
                    // Suspends until a UI value with grid set arrives; if the first value
                    // collected already has it, the host dismisses right after opening.
                    model.ui.first { it.grid }
                    currentDismiss.value()
                }
            }
            // Full-screen dialog with no platform width cap and no fitting to system windows, so
            // content can draw edge to edge.
            Dialog(
                onDismissRequest = onDismiss,
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
            ) {
                if (opened) StatusesContent093(nav, model)
                else Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            }
        }
    }
}

/**
 * Statuses is the confirm button and photo the dismiss button; a dismiss request outside them
 * calls onDismiss.
 */
@Composable
fun StatusAvatarChoice093(
    title: String,
    onDismiss: () -> Unit,
    onPhoto: () -> Unit,
    onStatus: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onStatus) { Text("Статус") } },
        dismissButton = { TextButton(onPhoto) { Text("Фото") } },
        title = { Text(title) }
    )
}
