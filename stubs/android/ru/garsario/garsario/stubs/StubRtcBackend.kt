// Stand-in for WebRTC's native engine, which cannot load under Robolectric or a plain JVM: it lets the
// app's call engine run its real signalling (offers, answers, candidates over the socket) while no media
// flows. A peer reports Connected once both of its descriptions are set.
package ru.garsario.garsario.stubs

import android.content.Intent
import org.webrtc.EglBase
import org.webrtc.VideoTrack
import ru.garsario.garsario.core.calls.engine.IceServerSpec
import ru.garsario.garsario.core.calls.engine.RtcBackend
import ru.garsario.garsario.core.calls.engine.RtcCandidate
import ru.garsario.garsario.core.calls.engine.RtcLocalMedia
import ru.garsario.garsario.core.calls.engine.RtcPeer
import ru.garsario.garsario.core.calls.engine.RtcPeerEvents
import ru.garsario.garsario.core.calls.engine.RtcSignalingState
import ru.garsario.garsario.core.calls.engine.RtcStat
import ru.garsario.garsario.core.calls.engine.RtcState
import ru.garsario.garsario.core.calls.engine.SdpKind

/**
 * Unlike WebRTC, where the connection comes up through ICE checks, each peer reports Connected
 * from inside either description call once both descriptions are set and it is not closed, so
 * every later description call reports Connected again. Candidates, stats, tracks and bitrate caps
 * do nothing, local media has no track, and restartIce clears both descriptions without reporting
 * any event.
 */
class StubRtcBackend : RtcBackend {
    override val eglContext: EglBase.Context? = null

    override suspend fun openLocalMedia(video: Boolean): RtcLocalMedia = StubLocalMedia(video)

    override fun createPeer(userId: String, ice: List<IceServerSpec>, events: RtcPeerEvents): RtcPeer = StubPeer(userId, events)

    private class StubLocalMedia(private var camera: Boolean) : RtcLocalMedia {
        private var sharing = false
        override val hasVideo: Boolean get() = camera || sharing
        override val screenSharing: Boolean get() = sharing
        override val videoWidth: Int? get() = if (hasVideo) 1280 else null
        override val videoTrack: VideoTrack? = null
        override fun setAudioEnabled(enabled: Boolean) = Unit
        override fun setVideoEnabled(enabled: Boolean) = Unit
        override suspend fun addCamera(): Boolean = true.also { camera = true }
        override suspend fun addFrontCamera(): Boolean = addCamera()
        override suspend fun startScreenSharing(consent: Intent, onStopped: () -> Unit): Boolean = true.also { sharing = true }
        override suspend fun stopScreenSharing() { sharing = false }
        override fun switchCamera() = Unit
        override fun dispose() { camera = false; sharing = false }
    }

    private class StubPeer(private val userId: String, private val events: RtcPeerEvents) : RtcPeer {
        private var local: SdpKind? = null
        private var remote: SdpKind? = null
        private var closed = false

        override suspend fun createOffer(): String = sdp("offer")
        override suspend fun createAnswer(): String = sdp("answer")

        override suspend fun setLocalDescription(kind: SdpKind, sdp: String) {
            local = kind
            signaling()
        }

        override suspend fun setRemoteDescription(kind: SdpKind, sdp: String) {
            remote = kind
            signaling()
        }

        /** Offer/answer state as WebRTC reports it; both descriptions set means the link is up. */
        private fun signaling() {
            val state = when {
                local == SdpKind.Offer && remote == null -> RtcSignalingState.HaveLocalOffer
                remote == SdpKind.Offer && local == null -> RtcSignalingState.HaveRemoteOffer
                else -> RtcSignalingState.Stable
            }
            events.onSignalingState(state)
            if (local != null && remote != null && !closed) {
                events.onIceConnectionState("RTCIceConnectionStateConnected")
                events.onConnectionState(RtcState.Connected)
            }
        }

        override suspend fun rollback() {
            local = null
            events.onSignalingState(RtcSignalingState.Stable)
        }

        override fun restartIce() {
            local = null
            remote = null
        }

        override suspend fun addIceCandidate(candidate: RtcCandidate) = Unit
        override suspend fun stats(): List<RtcStat> = emptyList()
        override fun addLocalVideo(media: RtcLocalMedia) = Unit
        override fun addLocalTracks(media: RtcLocalMedia) = Unit
        override fun capAudioBitrate(bps: Int) = Unit
        override fun capVideo(bps: Int, fps: Int, scaleDown: Double) = Unit

        override fun close() {
            if (closed) return
            closed = true
            events.onConnectionState(RtcState.Closed)
        }

        private fun sdp(type: String) = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=stub $type $userId\r\nt=0 0\r\n"
    }
}
