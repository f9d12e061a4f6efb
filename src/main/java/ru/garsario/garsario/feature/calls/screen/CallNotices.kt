package ru.garsario.garsario.feature.calls.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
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
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Transient call feedback. While at least one notice host is attached,
 * a notice is published to [current] for that host to draw; with no host
 * attached, the text goes to the [fallback] lambda instead (a plain toast
 * in the injected constructor).
 */
@Singleton
class CallNotices internal constructor(private val fallback: (String) -> Unit) {
    @Inject constructor(@ApplicationContext context: Context) : this({ text -> showToast(context, text) })

    private val _current = MutableStateFlow<CallNotice?>(null)
    val current: StateFlow<CallNotice?> = _current.asStateFlow()

    /** `<owner, dp>` of the region a notice must currently be kept clear of,
     *  keyed by the owner's identity. */
    private val _clearance = MutableStateFlow<Pair<Any, Dp>?>(null)
    val clearance: StateFlow<Pair<Any, Dp>?> = _clearance.asStateFlow()

    /** Number of currently attached notice hosts. */
    private val hosts = AtomicInteger(0)

    /** Source of fresh notice ids. */
    private val seq = AtomicLong(0L)

    /** Writes `<owner> -> dp` when [value] is non-null; when [value] is null,
     *  removes the entry only if [owner] is still the one holding it. */
    fun setClearance(owner: Any, value: Dp?) {
        _clearance.update { current ->
            when {
                value != null -> owner to value
                // Compared by identity, so an owner that lost the slot and then releases it cannot
                // erase the current holder's clearance.
                current?.first === owner -> null
                else -> current
            }
        }
    }

    /**
     * Plain attach counter for notice hosts; [show] falls back to [fallback]
     * while no host is attached.
     */
    internal fun attachHost() { hosts.incrementAndGet() }
    internal fun detachHost() { hosts.decrementAndGet() }

    /**
     * With a host attached, publishes the text to [current] under a fresh id,
     * so a repeat of identical text still registers as a new notice. With no
     * host attached there is nothing to draw it, so [fallback] is used instead.
     */
    fun show(text: String) {
        // Tested with <= 0 rather than == 0, so a count driven below zero by an unpaired detach
        // still falls back to the toast instead of publishing to no one.
        if (hosts.get() <= 0) {
            fallback(text)
        } else {
            // Ids start at 1 and never repeat within this instance.
            _current.value = CallNotice(seq.incrementAndGet(), text)
        }
    }

    /**
     * Conditional dismiss — only clears [current] if it is still the
     * notice with [id]; a newer notice that has replaced it is left untouched.
     */
    internal fun dismiss(id: Long) {
        // The compare and clear run as one atomic update, so a show() landing between the read and
        // the write keeps its newer notice.
        _current.update { if (it?.id == id) null else it }
    }

    private companion object {
        /** Shows [text] as a long toast on the main thread. */
        fun showToast(context: Context, text: String): Unit =
            ContextCompat.getMainExecutor(context).execute {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            }
    }
}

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
