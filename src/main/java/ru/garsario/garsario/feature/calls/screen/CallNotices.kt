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
