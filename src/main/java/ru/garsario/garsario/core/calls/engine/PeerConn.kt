package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.Job
import org.webrtc.VideoTrack

/**
 * Состояние одного соединения с пиром.
 */
internal class PeerConn(val pc: RtcPeer, var name: String?) {
    /** Соединение хотя бы раз устанавливалось. */
    var everConnected: Boolean = false
    var signalingState: RtcSignalingState? = null
    var remoteSet: Boolean = false
    /**
     * Declared val, so the list is never replaced, only changed in place.
     */
    val pending: ArrayList<RtcCandidate> = ArrayList()
    /** Удалённый поставил звонок на удержание. */
    var remoteHold: Boolean = false
    /** Удалённый сейчас восстанавливает соединение. */
    var remoteRecovering: Boolean = false
    /**
     * Удалённый потерял связь с сервером.
     */
    var serverLost: Boolean = false
    /** Идёт ли перезапуск ICE, чтобы не запускать повторный. */
    var restarting: Boolean = false
    /** Время последнего перезапуска ICE. */
    var lastIceRestartAt: Long? = null
    var recoveryTimer: Job? = null
    /** Монитор слабой сети для этого соединения. */
    var monitor: WeakNetMonitor? = null
    /** Говорит ли удалённый сейчас. */
    var speaking: Boolean = false
    val meter = VoiceMeter()
    val level = LevelProbe()
    /** Удалённый выключил микрофон. */
    var remoteMuted: Boolean = false
    /** Удалённый выключил свою камеру. */
    var remoteCameraOff: Boolean = false
    /** Удалённый транслирует свой экран, а не камеру. */
    var remoteScreenSharing: Boolean = false
    /** Есть ли у удалённого видео-дорожка. */
    var hasVideo: Boolean = false
    var videoTrack: VideoTrack? = null
    /**
     * Starts as New, and snapshot reports its wire string as the peer state.
     */
    var connState: RtcState = RtcState.New
    /** Last ICE connection state, null before the first report. */
    var iceState: IceState? = null
    /** Оффер отправлен, ждём ответ. */
    var awaitingAnswer: Boolean = false

    /**
     * Builds a CallPeer from the current field values. The caller supplies userId because this
     * object does not store it. Audio energy is reported as 0 while not speaking, and probe is
     * null when no monitor is set.
     */
    fun snapshot(userId: String): CallPeer =
        CallPeer(
            userId = userId,
            name = name,
            hasVideo = hasVideo,
            videoTrack = videoTrack,
            remoteMuted = remoteMuted,
            remoteCameraOff = remoteCameraOff,
            screenSharing = remoteScreenSharing,
            speaking = speaking,
            remoteRecovering = remoteRecovering,
            serverLost = serverLost,
            remoteHold = remoteHold,
            everConnected = everConnected,
            connectionState = connState.wire,
            probe = monitor?.probe,
            level = if (speaking) meter.value else 0f,
        )
}
