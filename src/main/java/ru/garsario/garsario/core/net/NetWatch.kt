/*
 * Reports the active network kind from a NetPlatform, either read once or as a stream of changes.
 * current() turns any platform failure into NetKind.Other. changes() registers a listener only
 * while the flow is collected, seeds it with the current kind, re-reads the kind shortly after a
 * loss, and closes the registration when collection ends. The unlimited buffer keeps the
 * listener's trySend calls from dropping values, and distinctUntilChanged drops repeated kinds.
 */
package ru.garsario.garsario.core.net

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Singleton
class NetWatch(
    private val platform: NetPlatform,
) {

    /** Production constructor backed by the Android platform; registration is deferred until a collector exists. */
    @Inject
    constructor(@ApplicationContext context: Context) : this(AndroidNetPlatform(context))

    fun current(): NetKind = try {
        platform.activeKind()
    } catch (_: Exception) {
        NetKind.Other
    }

    /**
     * If registration throws, the flow emits nothing and simply stays open until the collector
     * cancels.
     */
    fun changes(): Flow<NetKind> = callbackFlow {
        val listener = object : NetPlatform.Listener {
            override fun onKind(kind: NetKind) {
                trySend(kind)
            }

            override fun onLost() {
                // The recheck runs in the flow's own scope, so it is cancelled with the flow; a
                // loss emits whatever kind is active about 500 ms later, never a separate lost
                // value.
                launch {
                    delay(LOST_RECHECK_DELAY)
                    trySend(current())
                }
            }
        }
        // A null handle marks a failed registration and disables both the seed and the close.
        val handle = try {
            platform.watch(listener)
        } catch (_: Exception) {
            null
        }
        // Seed with the current kind only when a registration is actually live.
        if (handle != null) trySend(current())
        awaitClose {
            if (handle != null) {
                // Errors from close are swallowed so that cancelling the flow still completes.
                try {
                    handle.close()
                } catch (_: Exception) {
                }
            }
        }
    }
        .buffer(Channel.UNLIMITED)
        .distinctUntilChanged()

    private companion object {
        val LOST_RECHECK_DELAY = 500.toDuration(DurationUnit.MILLISECONDS)
    }
}
