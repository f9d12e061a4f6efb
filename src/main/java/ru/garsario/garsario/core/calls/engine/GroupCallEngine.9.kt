package ru.garsario.garsario.core.calls.engine

import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.calls.log.CallLog

/**
 * Group call engine: one WebRTC connection per remote participant.
 *
 * Perfect-negotiation roles ([CallRules.polite]) decide which side yields when both sides send an
 * offer at once.
 */
@Singleton
class GroupCallEngine @Inject constructor(
    private val rtcFactory: RtcFactory,
    private val ice1: () -> List<IceServer>,
    @ApplicationContext private val appContext: android.content.Context,
    private val signalCrypto: CallSignalCrypto,
) : CallEngine {

    private var myId: String = ""
    private var onHold = false
    private var weak = false
    private val log = CallLog()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val peers = LinkedHashMap<String, PeerConn>()
    private val recoverAttempts = HashMap<String, Int>()
    private val weakHub = WeakNetHub()

    private suspend fun onRemoteOffer(from: String, data: JsonObject) {
        log.add("offer \u2190 $from")
        val conn = try {
            peer(from)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.add("offer от $from отклонён: $e")
            return
        }
        val pc = conn.pc
        val sdp = data.str("sdp") ?: return
        // An offer of ours is pending if either the tracked flag is set or the signaling state
        // still holds our local offer; either one means both sides offered at once.
        val collision = peers[from]?.awaitingAnswer == true ||
            conn.signalingState == RtcSignalingState.HaveLocalOffer
        // The impolite side keeps its own offer and drops theirs, expecting the polite remote to
        // yield.
        if (collision && !CallRules.polite(myId, from)) {
            log.add("встречный offer от $from игнорируем (наша роль ведущая)")
            return
        }
        if (collision) {
            // Polite side yields: drop our own pending offer before taking theirs.
            val rolledBack = try {
                pc.rollback()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                log.add("откат своего offer для $from не удался: $e")
                false
            }
            // Cleared even when rollback fails, so a late answer to the dropped offer is not
            // applied.
            peers[from]?.awaitingAnswer = false
            // Without a rollback the connection still holds our offer and cannot take theirs, so
            // the peer goes to recovery instead.
            if (!rolledBack) {
                cancelWatchdog(from)
                recoverAttempts[from] = 1
                scope.launch { recoverPeer(from) }
                return
            }
        }
        try {
            pc.setRemoteDescription(SdpKind.Offer, sdp)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.add("offer от $from не применён: $e")
            return
        }
        // Queued ICE candidates can only be added once a remote description exists.
        flushCandidates(from)
        val answer = pc.createAnswer()
        // Tuned before setLocalDescription so the SDP applied locally is the same one sent.
        val tuned = if (weak) tuneOpusForWeakNet(answer, weakHub.sdpPtime) else answer
        pc.setLocalDescription(SdpKind.Answer, tuned)
        if (weak) pc.capAudioBitrate(32000)
        log.add("answer \u2192 $from")
        sendSignal(from, CallSignals.answer(tuned))
        sendMediaState(from)
        sendNetState(from)
        if (onHold) sendHoldState(from)
    }

    private suspend fun onRemoteAnswer(from: String, data: JsonObject) {
        log.add("answer \u2190 $from")
        val conn = peers[from] ?: return
        val sdp = data.str("sdp") ?: return
        // An answer with no outstanding offer of ours is stale or duplicate and is dropped.
        if (!conn.awaitingAnswer && conn.signalingState != RtcSignalingState.HaveLocalOffer) return
        try {
            conn.pc.setRemoteDescription(SdpKind.Answer, sdp)
            conn.awaitingAnswer = false
            flushCandidates(from)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.add("answer от $from не применён: $e")
            // A failed answer leaves the offer pending; the watchdog handles it after 3 s.
            armWatchdog(from, 3000L)
        }
    }
}
