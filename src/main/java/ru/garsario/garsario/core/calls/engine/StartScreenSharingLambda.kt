/*
 * Starts screen capture for one local media and then either commits to sharing or rolls back to
 * the video state saved before sharing. After each suspending step it checks that the call is
 * still active, that this media is still the engine's local media, and that no stop was requested.
 * If a check fails after capture has begun, capture is stopped and the pre-share video flags are
 * restored. Any throwable is logged and handled by restoreVideo, which also sets screenShareError.
 * The finally block clears screenShareBusy and publishes, and it also stops the call service's
 * sharing unless the media still reports that it is sharing.
 */
package ru.garsario.garsario.core.calls.engine

import android.content.Intent
import kotlinx.coroutines.CoroutineScope

/**
 * The generation value is compared with engine.screenShareGeneration in the capture-end callback,
 * so a callback left over from an older capture cannot stop a newer one.
 */
internal class StartScreenSharingLambda(
    private val engine: GroupCallEngine,
    private val media: RtcLocalMedia,
    private val consent: Intent,
    private val generation: Long,
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                val started = engine.callService.startScreenSharing()
                if (!started) throw RtcException("служба захвата не запущена")
                // The service start suspends, so the call or media may have changed in the
                // meantime; returning here still reaches the finally block, which stops the
                // service because no capture is running.
                if (!engine.active ||
                    engine.localMedia !== media ||
                    engine.screenShareStopRequested
                ) return
                val captured = media.startScreenSharing(consent) {
                    // Stop only if this capture is still the current one.
                    engine.onEngine {
                        if (generation == engine.screenShareGeneration &&
                            engine.localMedia === media
                        ) {
                            engine.stopScreenSharing()
                        }
                    }
                }
                if (!captured) throw RtcException("захват экрана не запущен")
                // Capture is already running at this point, so a failed check must stop it.
                // Example: if the call was put on hold, cameraOff becomes true and
                // cameraOffBeforeHold takes the pre-share value.
                if (!engine.active ||
                    engine.localMedia !== media ||
                    engine.onHold ||
                    engine.screenShareStopRequested
                ) {
                    media.stopScreenSharing()
                    if (engine.active && engine.localMedia === media) {
                        engine.isVideo = engine.isVideoBeforeShare
                        if (engine.onHold) engine.cameraOffBeforeHold = engine.cameraOffBeforeShare
                        engine.cameraOff = engine.onHold || engine.cameraOffBeforeShare || !media.hasVideo
                        media.setVideoEnabled(!engine.cameraOff)
                        engine.syncCallService()
                        engine.syncProximity()
                    }
                    return
                }
                engine.cameraOff = false
                engine.isVideo = true
                media.setVideoEnabled(true)
                engine.publish()
                // The entries are copied because renegotiate suspends and the peer map may change
                // meanwhile; only peers whose video sender was replaced renegotiate.
                engine.peers.entries.toList().forEach { (peerId, peer) ->
                    if (peer.pc.replaceLocalVideo(media)) engine.renegotiate(peerId, peer.pc)
                }
                engine.applyVideoLimits()
                engine.syncProximity()
                engine.syncCallService()
                engine.sendMediaState()
            } catch (failure: Throwable) {
                engine.log.add("демонстрация экрана: $failure")
                // Stopping capture here leaves screenSharing false, so the finally block also
                // stops the service.
                media.stopScreenSharing()
                restoreVideo()
            }
        } finally {
            if (!media.screenSharing) engine.callService.stopScreenSharing()
            engine.screenShareBusy = false
            engine.publish()
        }
    }

    /**
     * Unlike the rollback branch, this keeps video disabled while on hold, and it catches failures
     * per peer so that one failing peer does not skip the others.
     */
    private suspend fun restoreVideo() {
        if (engine.localMedia !== media || !engine.active) return
        engine.isVideo = engine.isVideoBeforeShare
        if (engine.onHold) engine.cameraOffBeforeHold = engine.cameraOffBeforeShare
        engine.cameraOff = engine.onHold || engine.cameraOffBeforeShare || !media.hasVideo
        media.setVideoEnabled(!engine.cameraOff && !engine.onHold)
        engine.peers.entries.toList().forEach { (peerId, peer) ->
            runCatching {
                if (peer.pc.replaceLocalVideo(media)) engine.renegotiate(peerId, peer.pc)
            }.onFailure { engine.log.add("демонстрация экрана: $it") }
        }
        engine.syncCallService()
        engine.syncProximity()
        engine.screenShareError =
            "Не удалось начать демонстрацию экрана. Попробуйте ещё раз."
        engine.sendMediaState()
    }

}
