package ru.garsario.garsario.core.calls.engine

import java.time.Instant
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.CallSummary
import ru.garsario.garsario.core.calls.log.CallLog
import ru.garsario.garsario.core.net.NetKind

@Singleton
class GroupCallEngine : CallEngine {

    private companion object {
        const val INVITE_NO_ANSWER_GRACE_MS = 5_000L
        const val INVITE_MAX_AUTO_WAIT_MS = 45_000L
    }

    @Volatile
    private var active = false
    private var bluetoothOn = false
    private var btAvailable = false
    private var cameraOff = false
    private var canModerate = false
    private var conference = false
    private var direct = false
    private var everAcked = false
    private var initiator = false
    private var inviteError: String? = null
    private var joinSentAt: Long? = null
    private var lastError: String? = null
    private var leaving = false
    private var localMedia: RtcLocalMedia? = null
    private var localSpeaking = false
    private var lostBeepOn = false
    private var moderationError: String? = null
    private var muted = false
    private var myId: String? = null
    private var netKind: NetKind
    private var netNoneSince: Long? = null
    private var netSwitchAt: Long? = null
    private var onHold = false
    private var phaseAt: Long? = null
    private var phaseTimer: Job? = null
    private var pickPeers = false
    private var recoveringPeer = false
    private var ringTimeout: Job? = null
    private var roomId: String? = null
    private var roomTitle: String? = null
    private var screenOpen = false
    private var screenShareBusy = false
    private var screenShareError: String? = null
    private var selectedInviteUserIds: List<String>? = null
    private var serverAckAt: Long? = null
    private var speakerOn = false
    private var talkStartedAt: Long? = null
    private var waitingCall: WaitingCall? = null
    private val signaling: CallSignaling
    private val sounds: CallSoundControl
    private val log: CallLog
    private val clock: CallClock
    private val scope: CoroutineScope
    private val _state: MutableStateFlow<CallEngineState>
    private val _summary: MutableStateFlow<CallSummary>
    private val peers = LinkedHashMap<String, PeerConn>()
    private val invited = LinkedHashMap<String, InvitedPeer>()
    private val inviteTimers = HashMap<String, Job>()
    private val inviteRevisions = HashMap<String, Long>()
    private val recoverAttempts = HashMap<String, Int>()
    private var isVideo = false
    private var audioDevices: List<CallAudioDevice> = emptyList()
    private var phase: CallPhase
    private val localMeter: VoiceMeter
    private val weakHub: WeakNetHub

    override fun markInvited(people: List<InvitedPeer>) {
        onEngine { markInvitedNow(people) }
    }

    private fun markInvitedNow(people: List<InvitedPeer>, premask: Boolean = true) {
        var changed = false
        people.forEach { person ->
            if (person.id.isEmpty() || person.id == myId || peers.containsKey(person.id)) return@forEach
            val old = invited[person.id]
            // Older or repeated invite revisions are ignored.
            person.inviteRevision?.let { revision ->
                val known = inviteRevisions[person.id]
                if (known != null && revision <= known) return@forEach
                inviteRevisions[person.id] = revision
            } ?: run { if (!premask && old != null) return@forEach }
            invited[person.id] = person
            // Any earlier timer is cancelled first, so a timer from a replaced invite cannot
            // expire or remove the newer entry.
            inviteTimers.remove(person.id)?.cancel()
            if (!person.declined && !person.noAnswer) {
                inviteTimers[person.id] = scope.launch {
                    // waitMs is clamped to 0..45 000 ms. A 60 000 ms wait expires after 45 s, and
                    // a negative one expires at once.
                    val deadline = clock.now() + person.waitMs.coerceIn(0L, INVITE_MAX_AUTO_WAIT_MS)
                    // The delay is the time left until the deadline, floored at zero so it is
                    // never negative.
                    delay((deadline - clock.now()).coerceAtLeast(0L))
                    expireInvite(person.id)
                }
            } else {
                removeInviteLater(person.id)
            }
            // The state is published only if at least one stored entry differs from before.
            if (old != person) changed = true
        }
        if (changed) publish()
    }

    private fun expireInvite(userId: String) {
        // This runs inside the timer's own job, so the entry is only removed, not cancelled.
        inviteTimers.remove(userId)
        val old = invited[userId] ?: return
        if (old.declined || old.noAnswer) return
        invited[userId] = old.copy(noAnswer = true)
        removeInviteLater(userId)
        publish()
    }

    private fun removeInviteLater(userId: String) {
        val old = invited[userId] ?: return
        // Declined or unanswered entries stay visible for 5 000 ms and then drop out of the list.
        val deadline = INVITE_NO_ANSWER_GRACE_MS + clock.now()
        inviteTimers[userId] = scope.launch {
            delay((deadline - clock.now()).coerceAtLeast(0L))
            // The entry is removed only if it is still the same one. A newer invite that arrived
            // during the grace period keeps its entry.
            if (invited[userId] == old) {
                invited.remove(userId)
                inviteTimers.remove(userId)
                publish()
            }
        }
    }

    private fun clearInvited(userId: String, declined: Boolean = false) {
        val old = invited[userId] ?: return
        // A repeated decline is ignored, so the grace timer is not restarted.
        if (declined && old.declined) return
        inviteTimers.remove(userId)?.cancel()
        // A decline is kept as a marked entry until the grace period ends, while a plain clear
        // removes the entry at once.
        if (declined) invited[userId] = old.copy(declined = true)
        else invited.remove(userId)
        if (declined) removeInviteLater(userId)
        publish()
    }

    private fun publish() {
        // Once two or more other participants have been seen, the call stays a conference.
        if (active) peers.keys.count { it != myId }.takeIf { it >= 2 }?.let { conference = true }
        // One timestamp is used for the whole snapshot, so netCause is judged at the same moment.
        val stamp = clock.now()
        _state.value = CallEngineState(
            active = active,
            roomId = roomId,
            roomTitle = roomTitle,
            isVideo = isVideo,
            direct = direct,
            initiator = initiator,
            muted = muted,
            cameraOff = cameraOff,
            hasLocalVideo = hasLocalVideo,
            localVideoTrack = localMedia?.videoTrack,
            cameraFront = localMedia?.cameraFront != false,
            localSpeaking = localSpeaking,
            speakerOn = speakerOn,
            bluetoothOn = bluetoothOn,
            btAvailable = btAvailable,
            audioDevices = audioDevices,
            effectiveAudioDevice = selectedAudioDevice(),
            btConflict = audioDevices.count { it.isBluetooth } >= 2,
            screenOpen = screenOpen,
            lastError = lastError,
            inviteError = inviteError,
            pickPeers = pickPeers,
            phase = phase,
            phaseText = CallRules.phaseText(phase, initiator),
            talkStartedAt = talkStartedAt?.let { Instant.ofEpochMilli(it) },
            netKind = netKind,
            netCause = netTroubleCause(stamp),
            serverConfirmed = serverAckAt != null,
            signalingConnected = signaling.connected,
            peerRecovering = peerRecovering,
            onHold = onHold,
            heldByPeer = heldByPeer,
            waitingCall = waitingCall,
            invitedPeers = invited.values.toList(),
            participants = peers.map { (id, c) -> c.snapshot(id) },
            poorLink = weakHub.poorLink,
            inputLevel = if (localSpeaking) localMeter.value else 0f,
            screenSharing = localMedia?.screenSharing == true,
            screenShareBusy = screenShareBusy,
            screenShareError = screenShareError,
            canModerate = canModerate,
            moderationError = moderationError,
            conference = conference,
        )
        _summary.value = CallSummary(
            active = active,
            roomId = roomId,
            title = roomTitle,
            isVideo = isVideo,
            isDirect = direct,
            screenOpen = screenOpen,
            onHold = onHold || heldByPeer,
        )
        onStateChanged()
    }

    private fun onStateChanged() {
        syncRingback()
        // Once talking has started, the ring timeout can no longer fire.
        if (talkStartedAt != null) { ringTimeout?.cancel(); ringTimeout = null }
    }

    private fun netTroubleCause(now: Long = clock.now()): NetTroubleCause =
        CallRules.netTroubleCause(now, netKind, netNoneSince, netSwitchAt, signaling.connected, phaseAt)

    private val hasLocalVideo: Boolean get() = localMedia?.hasVideo == true

    private fun computePhaseNow(): CallPhase = CallRules.computePhase(
        hasOpenChannel = peers.values.any { it.connState == RtcState.Connected },
        serverConfirmed = serverAckAt != null,
        transferDone = talkStartedAt != null,
        signalingUp = signaling.connected,
        hasPeers = peers.isEmpty(),
        peerRecovering = recoveringPeer,
        anyPeerBroken = peers.any { (id, c) -> (recoverAttempts[id] ?: 0) > 0 || c.restarting },
    )

    internal fun refreshPhase() {
        if (!active) return
        syncLostBeep()
        val next = computePhaseNow()
        if (next == phase) return
        // A new phase is applied at most once per second; otherwise it is retried later.
        val since = phaseAt?.let { clock.now() - it } ?: 2_000L
        val pending = phaseTimer
        // A missing phaseAt counts as 2 000 ms elapsed, so the first phase change is never
        // delayed.
        if (since >= 1_000L) {
            pending?.cancel(); phaseTimer = null
            phase = next; phaseAt = clock.now()
            log.add("состояние: ${next.logName}")
            // The lost-connection beep depends on the phase, so it is synced again after the phase
            // changes.
            syncLostBeep()
            syncNetState()
            publish()
        } else if (pending == null) {
            // If the last change was 400 ms ago, the retry runs after 600 ms. Only one retry is
            // ever pending.
            phaseTimer = scope.launch {
                delay(1_000L - since)
                // The timer reference is cleared before retrying so that refreshPhase can schedule
                // another retry if needed.
                phaseTimer = null
                refreshPhase()
            }
        }
    }

    private fun syncLostBeep() {
        val want = !leaving && talkStartedAt != null && !onHold && !heldByPeer && (
            phase == CallPhase.Recovering || phase == CallPhase.NetLost ||
                peerRecovering || anyPeerBroken
            )
        // Start or stop is called only when the wanted state changes, never repeatedly.
        if (want == lostBeepOn) return
        lostBeepOn = want
        log.add(if (want) "гудок потери связи: вкл" else "гудок потери связи: выкл")
        if (want) beep { sounds.lostBeepStart() } else beep { sounds.lostBeepStop() }
    }

    // Sound failures must not affect the call.
    private fun beep(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
        }
    }

    private fun expireAck() {
        if (!active || serverAckAt == null) return
        val noNet = netTroubleCause() == NetTroubleCause.NoNetwork
        // The ack is kept while signaling is connected and a network is present.
        if (signaling.connected && !noNet) return
        serverAckAt = null
        // Restarting joinSentAt gives the new ack a fresh 10 s deadline in checkAckDeadline.
        joinSentAt = clock.now()
        log.add("подтверждение сервера протухло — ждём нового")
        publish()
    }

    private fun reconcileStale() {
        if (!active) return
        var changed = false
        // Stale recovery flags and stale errors are cleared only while at least one peer is
        // connected.
        if (peers.values.any { it.connState == RtcState.Connected }) {
            peers.values.forEach {
                if (it.connState == RtcState.Connected && it.remoteRecovering) { it.remoteRecovering = false; changed = true }
            }
            if (lastError?.let { it in CallRules.STALE_ERRORS } == true) {
                lastError = null; changed = true
            }
        }
        if (changed) { syncLostBeep(); publish() }
    }

    private fun checkAckDeadline(): Boolean {
        if (talkStartedAt != null) return false
        val sent = joinSentAt ?: return false
        if (serverAckAt != null) return false
        // The server gets 10 000 ms from the join being sent to confirm it. Returns true only when
        // the call was left.
        if (clock.now() - sent < 10_000L) return false
        val noNet = netTroubleCause() == NetTroubleCause.NoNetwork
        lastError = when {
            // A targeted call that was never acked while the network was up gets its own message.
            selectedInviteUserIds != null && !everAcked && !noNet ->
                "Сервер не подтвердил адресный вызов. Попробуйте ещё раз"
            else -> CallRules.ackDeadlineError(initiator, noNet)
        }
        log.add("сервер не подтвердил вызов за 10 с — прекращаем")
        leaveNow()
        return true
    }

}
