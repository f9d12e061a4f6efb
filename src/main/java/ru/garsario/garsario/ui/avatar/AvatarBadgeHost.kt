/*
 * A host composable gets a Hilt view model, collects its state, tells the model whether the
 * lifecycle is at least RESUMED, and shares the state and a visibility callback through a
 * composition local. Each avatar call site calls rememberAvatarBadge inside that host: it reports
 * its viewport visibility under its own token and gets a badge and a positioning modifier back.
 */
package ru.garsario.garsario.ui.avatar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The null default means call sites outside UserAvatarBadgeHost find no scope and fall back to an
 * empty AvatarBadge.
 */
val LocalAvatarBadges = staticCompositionLocalOf<AvatarBadgeScope?> { null }

@Composable
fun UserAvatarBadgeHost(content: @Composable () -> Unit) {
    val model = hiltViewModel<AvatarBadgeViewModel>()
    val state by model.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on model and lifecycle, so the observer is re-attached when either changes. The first
    // update() covers the current state before any event arrives, and disposal reports background.
    DisposableEffect(model, lifecycle) {
        fun update() { model.foreground(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
        val observer = LifecycleEventObserver { _, _ -> update() }
        lifecycle.addObserver(observer)
        update()
        onDispose {
            lifecycle.removeObserver(observer)
            model.foreground(false)
        }
    }
    // Remembered per model, so each recomposition hands the scope the same callback reference.
    val visible = remember(model) { model::visible }
    CompositionLocalProvider(LocalAvatarBadges provides AvatarBadgeScope(state, model, visible), content)
}

@Composable
fun rememberAvatarBadge(
    userId: String?,
    eligible: Boolean,
): Pair<AvatarBadge, Modifier> {
    val scope = LocalAvatarBadges.current
    // Identity of this call site when reporting visibility to the scope
    val token = remember { Any() }
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current.density
    // Resets to false when userId changes, so a new user is not reported visible until a layout
    // pass confirms it.
    val inViewport = remember(userId) { mutableStateOf(false) }
    // Because inViewport.value is a key, each viewport change first disposes the old report (null,
    // false) and then sends the new visibility.
    DisposableEffect(scope?.subscriptionOwner, token, userId, eligible, inViewport.value) {
        scope?.visible?.invoke(token, userId, eligible && inViewport.value)
        onDispose { scope?.visible?.invoke(token, null, false) }
    }
    // Tracks whether the element has a non-empty area that overlaps the screen
    val modifier = Modifier.onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInWindow()
        // Screen dp times density gives pixels. For example, 360dp at density 3 is 1080px, so an
        // element whose left edge is at 1080 or more counts as off screen.
        inViewport.value = coordinates.isAttached &&
            bounds.width > 0f &&
            bounds.height > 0f &&
            bounds.right > 0f &&
            bounds.bottom > 0f &&
            bounds.left < configuration.screenWidthDp * density &&
            bounds.top < configuration.screenHeightDp * density
    }
    val badge = scope?.state?.let { snapshot ->
        avatarBadge(
            userId,
            snapshot.owner,
            snapshot.owner,
            snapshot.stories,
            snapshot.online,
            eligible && inViewport.value,
        )
    } ?: AvatarBadge()
    // Unless the caller applies this modifier, inViewport stays false and the badge is never
    // reported as visible.
    return badge to modifier
}
