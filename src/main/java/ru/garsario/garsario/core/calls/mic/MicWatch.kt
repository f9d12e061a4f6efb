package ru.garsario.garsario.core.calls.mic

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.garsario.garsario.core.di.IoDispatcher

/**
 * Publishes the microphone state read from a [MicSystem]. While started, it listens to the
 * system callback and also polls every [POLL_MS].
 */
@Singleton
class MicWatch(
    private val system: MicSystem,
    private val scope: CoroutineScope,
    io: CoroutineDispatcher,
) {
    /**
     * Injection path; the primary constructor accepts any MicSystem.
     */
    @Inject
    constructor(
        @ApplicationContext context: Context,
        scope: CoroutineScope,
        @IoDispatcher io: CoroutineDispatcher,
    ) : this(AndroidMicSystem(context), scope, io)

    private val _state = MutableStateFlow(MicState())
    val state: StateFlow<MicState> = _state.asStateFlow()

    /** One thread for the poll, [refresh] and the callback reads. */
    private val serial = io.limitedParallelism(1)

    private val lock = Any()

    /**
     * Read and written only under lock.
     */
    private var started = false

    /** Number of the current start; reads from an older one are dropped. */
    private var generation = 0

    private var poll: Job? = null

    fun start() = synchronized(lock) {
        if (started) return@synchronized
        started = true
        val watchGeneration = ++generation
        // The result is ignored; when registration fails, the poll alone keeps the state current.
        runCatching { system.watch(::onSystemChange) }
        poll = scope.launch(serial) {
            // First read right away, then one every POLL_MS, e.g. at 0 s, 3 s, 6 s.
            refreshFor(watchGeneration)
            // Polling continues even when the callback is registered.
            while (isActive) {
                delay(POLL_MS)
                refreshFor(watchGeneration)
            }
        }
    }

    fun stop() = synchronized(lock) {
        if (!started) return@synchronized
        started = false
        // Incremented under `lock`, so reads already queued see a stale generation.
        generation++
        poll?.cancel()
        poll = null
        runCatching { system.unwatch() }
        // After stop, observers see the all-false default.
        _state.value = MicState()
    }

    /** One-shot read; a failed read leaves the state unchanged. */
    suspend fun refresh() {
        withContext(serial) {
            // A failed read returns without writing.
            _state.value = runCatching { system.snapshot().toMicState() }.getOrNull() ?: return@withContext
        }
    }

    /** Opens the system privacy settings; failures are ignored. */
    fun openSystemPrivacy() {
        runCatching { system.openPrivacySettings() }
    }

    internal fun onSystemChange() {
        val watchGeneration = synchronized(lock) {
            // Callbacks arriving after stop are dropped here.
            if (!started) return
            generation
        }
        // Read on the serial dispatcher, like the poll.
        scope.launch(serial) { refreshFor(watchGeneration) }
    }

    /**
     * Reads the mic and publishes the result only if the watch is still started and still in
     * the same generation.
     */
    private fun refreshFor(watchGeneration: Int) {
        // Read outside the lock so a slow snapshot never blocks start or stop; the generation
        // check follows.
        val read = runCatching { system.snapshot().toMicState() }.getOrNull() ?: return
        synchronized(lock) {
            if (!started || generation != watchGeneration) return
            _state.value = read
        }
    }

    companion object {
        /** Interval between polled reads while started. */
        const val POLL_MS = 3_000L
    }
}
