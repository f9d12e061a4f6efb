package ru.garsario.garsario.core.calls.engine

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.calls.log.CallLog

@Singleton
class GroupCallEngine @Inject constructor(
    private val signaling: CallSignaling,
) : CallEngine {
    private var roomId: String? = null
    private var weak: Boolean = false
    internal val log = CallLog()
    @OptIn(ExperimentalCoroutinesApi::class)
    private val dispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    internal val clock: CallClock = WallClock()

    /** Соединения с участниками по их id. */
    internal val peers = LinkedHashMap<String, PeerConn>()
    /** Сигналы, пришедшие до создания соединения с участником. */
    private val earlyCandidates = HashMap<String, MutableList<RtcCandidate>>()
    private val earlyMedia = HashMap<String, JsonObject>()
    private val earlyRecovering = HashMap<String, Boolean>()
    private val earlyHold = HashMap<String, Boolean>()

    private val weakHub = WeakNetHub()

    private suspend fun onNeedOffer(from: String, data: JsonObject) {
        val conn = peers[from] ?: peer(from)
        // Собеседник просит перезапуск ICE.
        if (isTrue(data, "ice")) {
            iceRestart(from, conn.pc)
            return
        }
        try {
            // Собеседник просит offer — создаём и отправляем его.
            val offer = conn.pc.createOffer().let { if (weak) tuneOpusForWeakNet(it, weakHub.sdpPtime) else it }
            conn.pc.setLocalDescription(SdpKind.Offer, offer)
            conn.awaitingAnswer = true
            log.add("offer → $from (по просьбе собеседника)")
            sendSignal(from, CallSignals.offer(offer))
        } catch (e: CancellationException) {
            // Rethrown so the catch-all below does not swallow coroutine cancellation.
            throw e
        } catch (e: Throwable) {
            log.add("need-offer от $from не отработал: $e")
        }
    }

    private fun onRemoteMedia(from: String, data: JsonObject) {
        val peer = peers[from]
        if (peer == null) { earlyMedia[from] = data; return }
        val prevMuted = peer.remoteMuted
        peer.remoteMuted = isTrue(data, "muted")
        peer.remoteCameraOff = isTrue(data, "camOff")
        peer.remoteScreenSharing = isTrue(data, "screenSharing")
        // Собеседник выключил микрофон во время речи — снимаем признак речи.
        if (peer.remoteMuted && peer.speaking) peer.speaking = false
        // Состояние микрофона сменилось — сбрасываем счёт тишины у монитора.
        if (prevMuted != peer.remoteMuted) {
            peer.monitor?.forgetSilence()
            syncLostBeep()
        }
        publish()
    }

    private fun onRemoteNetState(from: String, data: JsonObject) {
        val peer = peers[from]
        val recovering = str(data, "state") == "recovering"
        if (peer == null) { earlyRecovering[from] = recovering; return }
        // Sound and publish happen only when the state actually changes.
        if (peer.remoteRecovering != recovering) {
            peer.remoteRecovering = recovering
            if (recovering) peer.speaking = false
            syncLostBeep(); publish()
        }
        // Собеседник восстановился после обрыва — перезапускаем ICE. Но если наш
        // мост в это время жив и голос идёт — не разрушаем его лишней ренегоциацией.
        if (!recovering && peer.everConnected) {
            // A restart counts as stale only after 3000 ms, or when none was ever made. Example:
            // last restart at 10000, now 12000 gives 2000, so no new restart.
            val dead = peer.lastIceRestartAt?.let { clock.now() - it > 3000 } ?: true
            val voiceAlive = peer.connState == RtcState.Connected &&
                    peer.monitor?.probe?.voiceArriving != false  // null = зонд ещё не говорил
            if (dead && !voiceAlive) {
                log.add("собеседник восстановился — пере-согласование сразу")
                scope.launch { iceRestart(from, peer.pc) }
            }
        }
    }

    /** Собеседник «на удержании» — глушим/поднимаем чужие дорожки локально. */
    private fun onRemoteHold(from: String, data: JsonObject) {
        val peer = peers[from]
        val on = isTrue(data, "on")
        if (peer == null) { earlyHold[from] = on; return }
        if (peer.remoteHold == on) return
        peer.remoteHold = on
        applyRemoteAudio()
        // На удержании собеседник не говорит; счёт тишины начинаем заново.
        if (on) peer.speaking = false
        peer.monitor?.forgetSilence()
        syncLostBeep()
        publish()
    }

    private suspend fun onRemoteCandidate(from: String, data: JsonObject) {
        val cand = CallSignals.parseCandidate(obj(data, "candidate")) ?: return
        val peer = peers[from]
        // Early candidates accumulate, while early media, recovering and hold keep only the latest
        // value.
        if (peer == null) { earlyCandidates.getOrPut(from) { mutableListOf() }.add(cand); return }
        // Candidates cannot be applied before the remote description is set, so they wait in
        // pending.
        if (!peer.remoteSet) peer.pending.add(cand)
        else try {
            peer.pc.addIceCandidate(cand)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Неподошедший кандидат пропускаем.
        }
    }

    /** Удалённое описание выставлено — применяем отложенные кандидаты. */
    private suspend fun flushCandidates(from: String) {
        val peer = peers[from] ?: return
        // remoteSet is raised before draining, so candidates arriving while this suspends go
        // straight to addIceCandidate.
        peer.remoteSet = true
        // The queue is copied and cleared up front, so each candidate is applied once.
        val pending = peer.pending.toList(); peer.pending.clear()
        pending.forEach {
            try {
                peer.pc.addIceCandidate(it)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Неподошедший кандидат пропускаем.
            }
        }
    }

    private fun sendSignal(to: String, data: JsonObject) {
        // Without a room the signal is dropped silently.
        val room = roomId ?: return
        signaling.emit("call:signal", CallSignals.signal(room, to, data))
    }
}
