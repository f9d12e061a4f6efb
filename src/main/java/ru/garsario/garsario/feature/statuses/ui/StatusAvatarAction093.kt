/*
 * Builds Compose callbacks that open a status-avatar flow through the controller of a view model
 * scoped to each key. The launcher collects the controller's pending state and shows
 * StatusAvatarHost093 while that state is non-null. The controller is dismissed when the launcher
 * leaves composition. The action wrapper binds fixed arguments to a launcher, so callers get a
 * click handler that takes no arguments.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ru.garsario.garsario.feature.statuses.data.StatusAvatarController093

@Composable
fun rememberStatusAvatarLauncher093(
    key: String,
    nav: NavHostController,
    emptyPhoto: Boolean = false,
    onError: () -> Unit,
): (String?, String, String?, Boolean, () -> Unit) -> Unit {
    // Separate view model instance per launcher key
    val model = hiltViewModel<StatusAvatarActionViewModel093>(key = "status-avatar:$key")
    val controller = model.controller
    val pending by controller.state.collectAsStateWithLifecycle()
    val onErrorState = rememberUpdatedState(onError)
    // Keyed on controller, so dismiss runs when this composable leaves composition or another
    // controller replaces this one.
    DisposableEffect(controller) {
        onDispose { controller.dismiss() }
    }
    pending?.let {
        StatusAvatarHost093(
            state = it,
            nav = nav,
            onDismiss = remember(controller) { controller::dismiss },
            onPhoto = remember(controller) { controller::photo },
            onStatus = remember(controller) { controller::statuses },
        )
    }
    // The error callback reads onErrorState when it is called, so a newer onError from
    // recomposition is used without rebuilding the returned function.
    return remember(controller, emptyPhoto, onErrorState) {
        { author, title, avatarUrl, mine, onNone ->
            controller.open(author, title, avatarUrl, mine, emptyPhoto, onNone) { onErrorState.value() }
        }
    }
}

@Composable
fun rememberStatusAvatarAction093(
    key: String,
    author: String?,
    title: String,
    avatarUrl: String?,
    nav: NavHostController,
    eligible: Boolean = true,
    emptyPhoto: Boolean = false,
    onNone: () -> Unit,
    onError: () -> Unit,
): () -> Unit {
    val launch = rememberStatusAvatarLauncher093(key, nav, emptyPhoto, onError)
    val none = rememberUpdatedState(onNone)
    // The eligible flag fills the launcher's fourth, Boolean slot. The none state is read when
    // invoked, so a changed onNone needs no new lambda.
    return remember(launch, author, title, avatarUrl, eligible, none) {
        { launch(author, title, avatarUrl, eligible, { none.value() }) }
    }
}
