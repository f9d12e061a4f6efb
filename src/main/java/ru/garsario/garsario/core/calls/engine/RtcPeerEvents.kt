package ru.garsario.garsario.core.calls.engine

import org.webrtc.VideoTrack

/** События соединения с пиром. */
interface RtcPeerEvents {
    /**
     * Receives each local ICE candidate produced by this connection.
     */
    fun onIceCandidate(candidate: RtcCandidate)

    /** Смена состояния ICE-соединения. */
    fun onIceConnectionState(logName: String)

    /** Смена состояния соединения. */
    fun onConnectionState(state: RtcState)

    /** Удалённая видеодорожка. */
    fun onRemoteTrack(video: VideoTrack?)

    /** Смена состояния сбора ICE-кандидатов. */
    fun onIceGatheringState(logName: String)

    /** Смена сигнального состояния. */
    fun onSignalingState(state: RtcSignalingState)
}
