package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.calls.log.CallLog

@Singleton
class GroupCallEngine @Inject constructor(
    private val scope: CoroutineScope,
    private val clock: CallClock,
    private val log: CallLog,
) : CallEngine {

    private val peers = linkedMapOf<String, PeerConn>()
    private val earlyCandidates = hashMapOf<String, MutableList<RtcCandidate>>()
    private val earlyMedia = hashMapOf<String, JsonObject>()
    private val earlyRecovering = hashMapOf<String, Boolean>()
    private val earlyHold = hashMapOf<String, Boolean>()
    private val watchdogs = hashMapOf<String, Job>()
    private val recoverAttempts = hashMapOf<String, Int>()

    @Volatile
    private var active = false
    private var lastError: String? = null
    private var myId = ""
    private var direct = false
    private var recoveringPeer = false
    private var peerEverJoined = false
    private var onHold = false

    private fun onPeerFailed(userId: String) {
        val conn = peers[userId] ?: return
        if (!active) return
        log.add("связь с $userId разорвалась — пробуем восстановить")
        recoveringPeer = true
        conn.recoveryTimer?.cancel()
        // After 12 s without reconnecting, the failure is reported, but the timer itself does not
        // stop recovery.
        conn.recoveryTimer = scope.launch {
            delay(12_000)
            val current = peers[userId]
            if (current != null && current.connState != RtcState.Connected) {
                log.add("восстановить связь с $userId пока не удалось — продолжаем попытки")
                reportRecoveryFailed(userId)
            }
        }
        refreshPhase()
        val polite = CallRules.polite(myId, userId)
        // Only the side that is not polite restarts ICE, so the two ends do not both send offers.
        // The restarting flag blocks a second restart while one is in flight.
        if (!polite && !conn.restarting) {
            conn.restarting = true
            scope.launch { iceRestart(userId, conn.pc) }
        }
    }

    private fun reportRecoveryFailed(userId: String) {
        if (!active) return
        // Any other peer still connected means the call goes on, so no error is shown.
        if (peers.values.any { it.connState == RtcState.Connected }) return
        // A peer that has connected before gets the "interrupted" message. If the peer is gone,
        // peerEverJoined decides.
        lastError = if (peers[userId]?.everConnected ?: peerEverJoined) {
            "Связь прервалась. Попробуйте перезвонить."
        } else {
            "Связь с собеседником не установилась. Попробуйте перезвонить."
        }
        // Resetting the counter and re-arming at 15 s restarts the ladder. While the peer is still
        // listed, recovery keeps looping instead of giving up.
        if (peers.containsKey(userId)) {
            recoverAttempts.remove(userId)
            armWatchdog(userId, 15_000L)
        }
        publish()
    }

    private suspend fun iceRestart(userId: String, pc: RtcPeer) {
        log.add("ICE restart → $userId")
        peers[userId]?.lastIceRestartAt = clock.now()
        try {
            pc.restartIce()
            sendOffer(userId, pc, capAudio = true)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the catch below does not swallow coroutine cancellation.
            throw cancelled
        } catch (t: Throwable) {
            log.add("ICE restart с $userId не удался: $t")
        } finally {
            // Cleared in every case, so a later failure can trigger a new restart. It is looked up
            // again because the peer may have been dropped meanwhile.
            peers[userId]?.restarting = false
        }
    }

    private fun armWatchdog(userId: String, delayMs: Long = 9_000L) {
        if (!active) return
        watchdogs.remove(userId)?.cancel()
        watchdogs[userId] = scope.launch {
            delay(delayMs)
            if (!active) return@launch
            // A missing peer is not skipped here: recoverPeer goes straight to recreation.
            if (peers[userId]?.iceState == IceState.Connected ||
                peers[userId]?.iceState == IceState.Completed ||
                peers[userId]?.connState == RtcState.Connected
            ) return@launch
            recoverPeer(userId)
        }
    }

    private fun cancelWatchdog(userId: String) {
        watchdogs.remove(userId)?.cancel()
    }

    suspend fun recoverPeer(userId: String) {
        if (!active) return
        // Removed without cancel: when this runs inside the watchdog job, cancelling that job
        // would cancel this very call.
        watchdogs.remove(userId)
        val conn = peers[userId]
        if (conn?.connState == RtcState.Connected) return
        val attempts = recoverAttempts[userId] ?: 0
        // A missing or closed connection skips the ICE restart and goes straight to recreation.
        val nextAttempt = (if (attempts < 1 && (conn == null || conn.connState == RtcState.Closed)) 1 else attempts) + 1
        recoverAttempts[userId] = nextAttempt
        recoveringPeer = true
        log.add("сторож[$userId] попытка $nextAttempt")
        refreshPhase()
        try {
            // The ladder is attempt 1 (ask for an offer or restart ICE), then attempt 2 (recreate
            // the connection), then failure. Each step arms the next watchdog.
            when {
                nextAttempt == 1 && conn != null -> {
                    val polite = CallRules.polite(myId, userId)
                    if (polite) sendSignal(userId, CallSignals.needOffer()) else iceRestart(userId, conn.pc)
                    armWatchdog(userId, 11_000L)
                }
                nextAttempt == 2 -> {
                    log.add("пересоздаём соединение с $userId")
                    // With hangup = false the attempt counter survives and the call is not left,
                    // even when this was the last peer.
                    dropPeer(userId, hangup = false)
                    if (CallRules.polite(myId, userId)) {
                        sendSignal(userId, CallSignals.needOffer())
                        armWatchdog(userId, 14_000L)
                    } else {
                        val fresh = peer(userId)
                        sendOffer(userId, fresh.pc, capAudio = true)
                        log.add("offer → $userId (после пересоздания)")
                        armWatchdog(userId, 14_000L)
                    }
                }
                else -> {
                    log.add("сторож[$userId] попытки исчерпаны")
                    reportRecoveryFailed(userId)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            log.add("сторож[$userId] попытка $nextAttempt сорвалась: $t")
            if (peers.containsKey(userId)) armWatchdog(userId, 8_000L) else reportRecoveryFailed(userId)
        }
    }

    private fun dropPeer(userId: String, hangup: Boolean = true) {
        earlyCandidates.remove(userId)
        earlyMedia.remove(userId)
        earlyRecovering.remove(userId)
        earlyHold.remove(userId)
        cancelWatchdog(userId)
        if (hangup) recoverAttempts.remove(userId)
        val conn = peers.remove(userId)
        if (conn != null) {
            conn.recoveryTimer?.cancel()
            conn.monitor?.stop()
            conn.pc.close()
            conn.videoTrack = null
            log.add("соединение с $userId снято")
            applyVideoLimits()
            refreshPhase()
            syncLostBeep()
            syncCallService()
            publish()
        }
        if (hangup && peers.isEmpty() && onHold) {
            clearHold()
            syncLostBeep()
            publish()
        }
        // The call is left only when a hangup removed the last peer, and only if a peer had joined
        // or the call is direct.
        if (hangup && conn != null && active && peers.isEmpty() && (peerEverJoined || direct)) {
            leaveNow()
        }
    }

    private fun removePeer(userId: String) = dropPeer(userId)

    private fun recipients(to: String?): List<String> =
        if (to != null) listOf(to) else peers.keys.toList()

}
