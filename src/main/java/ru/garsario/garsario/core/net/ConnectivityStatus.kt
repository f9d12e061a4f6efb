/*
 * Decides whether the app counts as online by combining network snapshots, the realtime socket's
 * connected flag and occasional connection-probe results, and publishes the verdict as a NetStatus
 * StateFlow that only leaves Online after trouble has lasted three seconds. start launches four
 * coroutines under one SupervisorJob stored in job: network changes, a one-off current snapshot,
 * socket changes and a two-second ticker. Each of them, and each probe callback, checks that its
 * owner is still the current job. All mutable evidence is guarded by lock. Each reset bumps
 * generation, so probe and recovery requests started earlier are ignored.
 */
package ru.garsario.garsario.core.net

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.realtime.SocketConnectionState

/**
 * The primary constructor takes plain functions and defaults sessionActive to true; the injected
 * constructor binds them to NetWatch and InternetWatch111 and starts with sessionActive false.
 */
@Singleton
class ConnectivityStatus internal constructor(
    private val netKinds: () -> Flow<NetKind>,
    private val currentNetKind: () -> NetKind,
    private val socket: SocketConnectionState,
    private val scope: CoroutineScope,
    private val timeSource: TimeSource.WithComparableMarks,
    private val networkSnapshots: (() -> Flow<NetworkSnapshot111>)? = null,
    private val currentNetworkSnapshot: (() -> NetworkSnapshot111?)? = null,
    private val probe: ConnectionProbe111 = ConnectionProbe111 { ProbeResult111.Unreachable },
    private var sessionActive: Boolean = true,
) {
    @Inject
    constructor(
        netWatch: NetWatch,
        internet: InternetWatch111,
        socket: SocketConnectionState,
        probe: HttpConnectionProbe111,
        scope: CoroutineScope,
    ) : this(
        netWatch::changes,
        netWatch::current,
        socket,
        scope,
        TimeSource.Monotonic,
        internet::changes,
        internet::current,
        probe,
        false,
    )

    private val lock = Any()
    private var job: Job? = null
    private var sessionOwner: String? = null
    private var network = NetworkSnapshot111()
    private var hasSnapshot = false
    private var result: ProbeResult111? = null
    private var consecutive = 0
    // Mark taken when a non-online evaluation was first seen; it drives both the three-second
    // publish delay and the recovery condition.
    private var badSince: ComparableTimeMark? = null
    private var lastProbeStarted: ComparableTimeMark? = null
    private var lastProbeCompleted: ComparableTimeMark? = null
    private var probeJob: Job? = null
    // Probes and recovery requests capture this value and act only if it is unchanged when they
    // finish.
    private var generation = 0L
    private var lastStoppedRecovery: ComparableTimeMark? = null
    private val _status = MutableStateFlow(NetStatus.Online)
    val status: StateFlow<NetStatus> = _status.asStateFlow()
    val offline: Boolean get() = status.value != NetStatus.Online
    val text: String get() = status.value.text

    fun setSessionOwner(ownerId: String?) {
        synchronized(lock) {
            // A non-null owner counts as an active session, so repeating the same owner leaves
            // gathered evidence alone.
            if (sessionOwner == ownerId && sessionActive == (ownerId != null)) return
            sessionOwner = ownerId
            sessionActive = ownerId != null
            resetEvidenceLocked()
            // Before start there is no job, and evidence is only reset.
            job?.let(::evaluateLocked)
        }
    }

    fun setSessionActive(active: Boolean) {
        synchronized(lock) {
            if (sessionActive == active) return
            sessionActive = active
            resetEvidenceLocked()
            job?.let(::evaluateLocked)
        }
    }

    fun start() {
        synchronized(lock) {
            if (job != null) return
            // Child of the scope's job, so cancelling the scope also ends this monitor, while stop
            // can cancel it without touching the scope.
            val owner = SupervisorJob(scope.coroutineContext[Job])
            job = owner
            val owned = CoroutineScope(scope.coroutineContext + owner)
            owned.launch {
                try {
                    // The snapshot flow is used whenever it was supplied; NetKind changes are read
                    // only when networkSnapshots is null.
                    networkSnapshots?.invoke()
                        ?.collect { onSnapshot(owner, it, false) }
                        ?: netKinds().collect { kind ->
                            onSnapshot(owner, legacySnapshot(kind), false)
                        }
                } catch (failure: CancellationException) {
                    // Cancellation must propagate so stop works; any other failure just ends this
                    // collector.
                    throw failure
                } catch (_: Exception) {
                }
            }
            owned.launch {
                // If reading the current state throws, quietly returns null and no initial
                // snapshot is applied.
                val current = quietly {
                    currentNetworkSnapshot?.invoke() ?: legacySnapshot(currentNetKind())
                } ?: return@launch
                // Marked initial, so it is dropped if the change flow already delivered a
                // snapshot.
                onSnapshot(owner, current, true)
            }
            owned.launch {
                try {
                    socket.connectionChanges.collect { evaluate(owner) }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                }
            }
            // Periodic re-evaluation so time-based thresholds are noticed without new events.
            owned.launch {
                while (true) {
                    delay(2.seconds)
                    evaluate(owner)
                }
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            val owner = job ?: return
            job = null
            owner.cancel()
            resetEvidenceLocked()
            hasSnapshot = false
            network = NetworkSnapshot111()
        }
    }

    private fun onSnapshot(owner: Job, value: NetworkSnapshot111, initial: Boolean) {
        synchronized(lock) {
            // A late initial read cannot overwrite a fresher snapshot from the flow, and callbacks
            // from a stopped job are ignored.
            if (job != owner || initial && hasSnapshot) return
            // Evidence gathered on a previous network is discarded; the first snapshot keeps it.
            if (hasSnapshot && value != network) resetEvidenceLocked()
            network = value
            hasSnapshot = true
            evaluateLocked(owner)
        }
    }

    // Builds a snapshot from the kind's name and whether the kind is anything other than
    // NetKind.None.
    private fun legacySnapshot(kind: NetKind) = NetworkSnapshot111(
        kind.name,
        kind != NetKind.None,
    )

    private fun evaluate(owner: Job) {
        val recoverGeneration = synchronized(lock) {
            if (job != owner) return
            evaluateLocked(owner)
            val mayRecover = mayRecover(owner)
            val lastAttempt = lastStoppedRecovery
            // Recovery attempts are throttled to one per five seconds.
            if (!mayRecover || lastAttempt?.elapsedNow()?.let { it < 5.seconds } == true) {
                null
            } else {
                // The mark is taken inside the lock, so overlapping ticks cannot both request
                // recovery.
                lastStoppedRecovery = timeSource.markNow()
                generation
            }
        }
        if (recoverGeneration != null) {
            // The socket asks back whether recovery is still wanted before acting on it.
            socket.recoverStoppedConnection126 {
                synchronized(lock) {
                    // A reset between the request and this check, such as a session or network
                    // change, changes generation and refuses recovery.
                    generation == recoverGeneration && mayRecover(owner)
                }
            }
        }
    }

    // Recovery needs an active session on a present network with no captive portal, a socket that
    // reports disconnected, and trouble that has lasted at least three seconds.
    private fun mayRecover(owner: Job): Boolean = job == owner &&
        owner.isActive &&
        sessionActive &&
        network.present == true &&
        !network.captivePortal &&
        quietly(socket::isConnected) == false &&
        badSince?.elapsedNow()?.let { it >= 3.seconds } == true

    private fun evaluateLocked(owner: Job) {
        // Null when isConnected throws, which also blocks probing below.
        val connected = quietly(socket::isConnected)
        val status = connectionStatus111(
            network,
            connected,
            sessionActive,
            result,
            consecutive,
            badSince?.elapsedNow()?.inWholeMilliseconds ?: 0L,
            lastProbeCompleted?.elapsedNow()?.let { it < 45.seconds } == true,
        )
        if (status == NetStatus.Online) {
            // A reset happens only when there is evidence to drop, because it also bumps
            // generation.
            if (badSince != null || result != null || probeJob != null) {
                resetEvidenceLocked()
            }
            _status.value = NetStatus.Online
            return
        }
        // A non-online state is only published after it has lasted three seconds.
        val started = badSince ?: timeSource.markNow().also { badSince = it }
        // For example, trouble first seen at t=0 is skipped by the tick at t=2s and published by
        // the tick at t=4s.
        if (started.elapsedNow() < 3.seconds) return
        _status.value = status
        // Probing happens only when the socket explicitly reports disconnected on a present,
        // non-captive network during an active session.
        if (!sessionActive || network.present != true || network.captivePortal ||
            connected != false
        ) return
        if (probeJob != null) return
        val last = lastProbeStarted
        // Probes start at least 20 seconds apart; a new probe waits until the previous one
        // finishes.
        if (last != null && last.elapsedNow() < 20.seconds) return
        val attempt = generation
        lastProbeStarted = timeSource.markNow()
        val ownedProbeScope = CoroutineScope(scope.coroutineContext + owner)
        // With a lazy start, probeJob is assigned before the body can run, so the body's probeJob
        // = null is never overwritten afterwards.
        val requested = ownedProbeScope.launch(start = CoroutineStart.LAZY) {
            val outcome = try {
                probe.check()
            } catch (failure: CancellationException) {
                synchronized(lock) {
                    // A reset has already cleared probeJob, so only a current-generation probe
                    // clears it here.
                    if (job == owner && generation == attempt) probeJob = null
                }
                throw failure
            } catch (_: Exception) {
                ProbeResult111.Unreachable
            }
            synchronized(lock) {
                // Results from a stopped job, an older generation or an ended session are dropped.
                if (job != owner || generation != attempt || !sessionActive) return@launch
                probeJob = null
                // Repeated equal outcomes count up to 2, for example Unreachable twice gives 1 and
                // then 2, and any differing outcome restarts the count at 1.
                consecutive = if (result == outcome) (consecutive + 1).coerceAtMost(2) else 1
                result = outcome
                lastProbeCompleted = timeSource.markNow()
                evaluateLocked(owner)
            }
        }
        probeJob = requested
        requested.start()
    }

    private fun resetEvidenceLocked() {
        generation += 1
        probeJob?.cancel()
        probeJob = null
        lastProbeStarted = null
        lastProbeCompleted = null
        result = null
        consecutive = 0
        badSince = null
        // Status returns to Online at once, and trouble must persist another three seconds before
        // it is published again.
        _status.value = NetStatus.Online
    }

    // Swallows ordinary exceptions as null while still propagating coroutine cancellation.
    private inline fun <T> quietly(block: () -> T): T? =
        try {
            block()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            null
        }
}
