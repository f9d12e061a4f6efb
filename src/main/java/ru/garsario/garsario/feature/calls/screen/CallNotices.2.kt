package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.withTimeoutOrNull

/** How long a notice stays on screen before it is dismissed. */
private const val NOTICE_MS = 6_000L

/** Clearance above the call controls when none has been published. */
val CALL_CONTROLS_FALLBACK = 258.dp

/** Baseline gap above the bottom when there is no call to clear. */
val NOTICE_GAP = 8.dp

/** Bottom host for transient call notices: one notice drawn at a time. */
@Composable
fun CallNoticesHost(
    modifier: Modifier = Modifier,
    vm: CallNoticesViewModel = hiltViewModel(),
) {
    val current by vm.notices.current.collectAsStateWithLifecycle()
    val summary by vm.summary.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on vm, so the host is registered once per view model while this composable is in
    // composition, and always unregistered on dispose.
    DisposableEffect(vm) {
        vm.notices.attachHost()
        onDispose { vm.notices.detachHost() }
    }

    // Show each notice as a snackbar until it times out or is closed, then drop it from the queue.
    LaunchedEffect(current?.id) {
        val notice = current ?: return@LaunchedEffect
        // `withTimeoutOrNull` cancels the inner `showSnackbar` after NOTICE_MS; either way the
        // notice is dismissed afterwards.
        withTimeoutOrNull(NOTICE_MS) {
            snackbarHostState.showSnackbar(
                message = notice.text,
                duration = SnackbarDuration.Indefinite,
            )
        }
        vm.notices.dismiss(notice.id)
    }

    val clearance by vm.notices.clearance.collectAsStateWithLifecycle()
    // Over the open call screen the notice clears the call controls; elsewhere it sits a small
    // gap above the bottom.
    val overCallControls = summary.active && summary.screenOpen
    Box(
        modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(bottom = noticeBottomPadding(overCallControls, clearance?.second)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        SnackbarHost(snackbarHostState)
    }
}

/** Bottom padding that keeps transient notices above the call controls. */
fun noticeBottomPadding(overCallControls: Boolean, callClearance: Dp?): Dp =
    if (!overCallControls) NOTICE_GAP else callClearance ?: CALL_CONTROLS_FALLBACK

/** Distance from the bottom inset to the top of the highest published call-control overlay. */
fun callNoticeClearance(bottomInset: Dp, stack: Dp): Dp =
    bottomInset + NOTICE_GAP + (if (stack <= 0.dp) 0.dp else stack) + NOTICE_GAP
