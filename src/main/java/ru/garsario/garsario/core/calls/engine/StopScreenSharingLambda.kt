/*
 * Stops screen capture and, only if this media is still the engine's local media in an active
 * call, restores the video flags saved before sharing. It then swaps the camera video into each
 * peer connection and resyncs the engine. Failures are logged and reported through
 * screenShareError. The finally block stops the service's sharing, clears screenShareBusy and
 * publishes.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.CoroutineScope

internal class StopScreenSharingLambda(
    private val media: RtcLocalMedia,
    private val engine: GroupCallEngine,
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                media.stopScreenSharing()
                // Capture is stopped even for stale media, but engine state is left alone in that
                // case.
                if (engine.localMedia !== media || !engine.active) return
                engine.isVideo = engine.isVideoBeforeShare
                if (engine.onHold) engine.cameraOffBeforeHold = engine.cameraOffBeforeShare
                // Example: not on hold, cameraOffBeforeShare false and hasVideo true give
                // cameraOff false, so video is enabled again.
                engine.cameraOff = engine.onHold || engine.cameraOffBeforeShare || !media.hasVideo
                media.setVideoEnabled(!engine.cameraOff)
                engine.peers.entries.toList().forEach { (peerId, peer) ->
                    if (peer.pc.replaceLocalVideo(media)) engine.renegotiate(peerId, peer.pc)
                }
                engine.syncProximity()
                engine.syncCallService()
                engine.sendMediaState()
                engine.applyVideoLimits()
            } catch (failure: Throwable) {
                engine.log.add("остановка демонстрации: $failure")
                engine.screenShareError = "Не удалось восстановить видео после демонстрации."
            }
        } finally {
            engine.callService.stopScreenSharing()
            engine.screenShareBusy = false
            engine.publish()
        }
    }

}
