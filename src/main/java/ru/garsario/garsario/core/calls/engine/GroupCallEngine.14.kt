package ru.garsario.garsario.core.calls.engine

import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.log.CallLog

/**
 * group-call engine; after each suspension the code checks localMedia === media and active, so
 * work belonging to replaced media or an ended call is dropped
 */
@Singleton
class GroupCallEngine @Inject constructor(
    private val session: SessionStore,
    private val deviceIdStore: DeviceIdStore,
    private val signaling: RealtimeSignaling,
    private val rtc: RtcCallMedia,
    @param:ApplicationContext private val appContext: Context,
    internal val permissions: CallPermissionsGate,
    internal val log: CallLog,
    internal val clock: CallClock
) : CallEngine {

    /**
     * insertion-ordered; loops that suspend per peer go over a toList() copy, so changes to the
     * map during renegotiation cannot break the iteration
     */
    internal val peers = LinkedHashMap<String, PeerConn>()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val audio = CallAudioControl(appContext)
    internal var localMedia: RtcLocalMedia? = null

    @Volatile
    internal var active = false
    private var roomId: String? = null
    internal var isVideo = false
    internal var onHold = false
    private var sessionSuspended = false
    internal var cameraOff = false
    private var bluetoothOn = false
    private var speakerOn = false
    private var receiverPinned = false
    private var pickedDeviceId: String? = null
    private var routeCommandAt: Long? = null
    private var audioDevices = emptyList<CallAudioDevice>()
    private var direct = false
    private var videoCapped = false

    internal companion object {
        const val VIDEO_FPS = 30
        const val ROUTE_SETTLE_MS = 2_000L
    }

    override fun setGameCamera(room: String, enabled: Boolean) {
        onEngine {
            val media = localMedia ?: return@onEngine
            if (!canChangeGameCamera(room, media)) return@onEngine
            if (!enabled) {
                // disabling only pauses the existing track, no camera is removed
                if (media.hasVideo && !cameraOff) toggleCameraNow()
                return@onEngine
            }
            if (media.hasVideo) {
                if (media.cameraFront) {
                    if (cameraOff) toggleCameraNow()
                } else {
                    // the game camera has to be the front one
                    media.switchCamera {
                        // the switch completes later, so every condition is checked again; a
                        // camera that was off is turned on, otherwise only the new facing is
                        // published
                        onEngine {
                            if (canChangeGameCamera(room, media) && media.cameraFront && cameraOff) {
                                toggleCameraNow()
                            } else {
                                publish()
                            }
                        }
                    }
                }
            } else {
                // UNDISPATCHED starts addLocalCamera on the current thread up to its first
                // suspension
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // rechecked after the add because hold, suspension, a screen share or new
                    // media may have come in meanwhile
                    if (!addLocalCamera(frontOnly = true) || !canChangeGameCamera(room, media)) return@launch
                    peers.entries.toList().forEach { (userId, conn) -> renegotiate(userId, conn.pc) }
                }
            }
        }
    }

    /**
     * localMedia === media rejects a request whose media has been replaced since it was made
     */
    internal fun canChangeGameCamera(room: String, media: RtcLocalMedia): Boolean =
        active && roomId == room &&
            localMedia === media &&
            !onHold &&
            !sessionSuspended &&
            !media.screenSharing &&
            !screenShareBusy

    internal suspend fun enableVideoNow() {
        if (localMedia?.screenSharing == true || screenShareBusy) return
        val media = localMedia ?: return
        if (onHold || sessionSuspended) return
        // an existing track is toggled instead of adding a second camera
        if (hasLocalVideo) {
            toggleCameraNow()
            return
        }
        when (permissions.ensureCamera()) {
            CameraAccess.Granted -> Unit
            // blocked access can only be changed in system settings; Denied leaves video off
            // without a message
            CameraAccess.Blocked -> {
                permissions.openAppSettings(); return
            }

            CameraAccess.Denied -> return
        }
        if (!addLocalCamera()) return
        peers.entries.toList().forEach { (userId, conn) -> renegotiate(userId, conn.pc) }
    }

    internal suspend fun addLocalCamera(frontOnly: Boolean = false): Boolean {
        val media = localMedia ?: return false
        // an existing track counts as success unless frontOnly asks for the front camera and
        // another one is active
        if (media.hasVideo) return !frontOnly || media.cameraFront
        // the front camera starts disabled so it sends nothing until the pause state below is
        // decided
        if (frontOnly) media.setVideoEnabled(false)
        val added = try {
            if (frontOnly) {
                media.addFrontCamera()
            } else {
                media.addCamera()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return false
        }
        // the add suspends; replaced media or an ended call in the meantime counts as failure
        if (!added || localMedia !== media || !active) return false
        return try {
            // the camera is added but left paused while on hold, suspended or sharing the screen,
            // and cameraOff records that
            val keepPaused = frontOnly && (onHold || sessionSuspended || media.screenSharing || screenShareBusy)
            // during a screen share the enabled flag belongs to the share, so it is left alone
            if (frontOnly && !media.screenSharing && !screenShareBusy) media.setVideoEnabled(!keepPaused)
            peers.values.forEach { it.pc.addLocalVideo(media) }
            applyVideoLimits()
            isVideo = true
            cameraOff = keepPaused
            syncProximity()
            syncCallService()
            sendMediaState()
            setSpeakerNow(true)
            publish()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            false
        }
    }

    private var projectionCleanupJob: Job? = null
    internal var cameraOffBeforeShare = false
    internal var isVideoBeforeShare = false
    internal var screenShareBusy = false
    internal var screenShareStopRequested = false
    /**
     * incremented on each start; callbacks and failures from an older start compare against it and
     * leave newer state untouched
     */
    internal var screenShareGeneration = 0L
    internal var screenShareError: String? = null

    override fun startScreenSharing(consent: Intent) {
        onEngine {
            val media = localMedia ?: return@onEngine
            if (!active || onHold || screenShareBusy || media.screenSharing) return@onEngine
            screenShareBusy = true
            screenShareStopRequested = false
            screenShareError = null
            val generation = ++screenShareGeneration
            // camera state before the share, restored when the share ends or fails
            cameraOffBeforeShare = cameraOff
            isVideoBeforeShare = isVideo
            publish()
            scope.launch {
                try {
                    if (hasLocalVideo) media.setVideoEnabled(false)
                    media.startScreenShare(
                        consent = consent,
                        maxWidth = 1_280,
                        maxHeight = 720,
                        maxFps = 24,
                        onError = {
                            onEngine {
                                if (generation == screenShareGeneration && localMedia === media) {
                                    screenShareError = it
                                    publish()
                                }
                            }
                        },
                        onEnded = {
                            onEngine {
                                // a stale or already finished share only clears busy and releases
                                // the projection service; a live one goes through a normal stop
                                if (generation != screenShareGeneration ||
                                    localMedia !== media ||
                                    !media.screenSharing
                                ) {
                                    screenShareBusy = false
                                    screenShareStopRequested = false
                                    publish()
                                    releaseProjection(media)
                                    return@onEngine
                                }
                                stopScreenSharing()
                            }
                        }
                    )
                    // the call can end while startScreenShare suspends; throwing hands the cleanup
                    // to the catch below
                    if (localMedia !== media || !active || !media.screenSharing) {
                        throw IllegalStateException("call ended while screen sharing started")
                    }
                    peers.values.forEach { it.pc.addLocalVideo(media) }
                    applyVideoLimits()
                    isVideo = true
                    cameraOff = false
                    screenShareBusy = false
                    screenShareError = null
                    syncProximity()
                    syncCallService()
                    sendMediaState()
                    setSpeakerNow(true)
                    publish()
                    // a stop requested while starting runs now that the start has finished
                    if (screenShareStopRequested) {
                        stopScreenSharing()
                    }
                } catch (error: Throwable) {
                    // a newer share or new media owns the state, so only this projection is
                    // released
                    if (generation != screenShareGeneration || localMedia !== media) {
                        releaseProjection(media)
                        return@launch
                    }
                    screenShareBusy = false
                    screenShareError = error.message ?: "не удалось начать демонстрацию экрана"
                    // without a usable call the flags are restored without touching the camera
                    if (!active || onHold || sessionSuspended) {
                        cameraOff = cameraOffBeforeShare
                        isVideo = isVideoBeforeShare
                    } else if (isVideoBeforeShare && !cameraOff) {
                        val restored = try {
                            // the restore runs as a separate child of scope, and its exception
                            // comes out at await
                            scope.async { addLocalCamera(frontOnly = true) }.await()
                        } catch (error: CancellationException) {
                            throw error
                        } catch (restoreError: Throwable) {
                            val message = restoreError.message ?: "не удалось восстановить камеру"
                            // the failure is applied only if the share, media and call are still
                            // the same and usable
                            onEngine {
                                if (
                                    generation == screenShareGeneration &&
                                    localMedia === media &&
                                    active &&
                                    !onHold &&
                                    !sessionSuspended
                                ) {
                                    cameraOff = cameraOffBeforeShare
                                    isVideo = isVideoBeforeShare
                                    screenShareError =
                                        "$message; предыдущее видео не восстановлено"
                                    publish()
                                }
                            }
                            false
                        }
                        if (restored) screenShareError = null
                    } else {
                        cameraOff = false
                    }
                    publish()
                    if (screenShareStopRequested) {
                        stopScreenSharing()
                    }
                }
            }
        }
    }

    private fun releaseProjection(media: RtcLocalMedia) {
        // NonCancellable lets stopProjectionService finish even if the caller is cancelled; errors
        // other than cancellation are ignored
        projectionCleanupJob = scope.launch(NonCancellable, CoroutineStart.UNDISPATCHED) {
            try {
                media.stopProjectionService()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
            }
        }
    }

    override fun stopScreenSharing() {
        onEngine {
            // set first so a start still in progress stops itself once it completes
            screenShareStopRequested = true
            if (screenShareBusy) return@onEngine
            val media = localMedia ?: return@onEngine
            if (!media.screenSharing) return@onEngine
            screenShareBusy = true
            publish()
            scope.launch {
                try {
                    // tracks are removed from peers before the share itself is stopped
                    peers.values.forEach { it.pc.removeLocalVideo() }
                    media.stopScreenShare()
                    applyVideoLimits()
                    val shouldRestoreCamera =
                        active && !onHold && !sessionSuspended && isVideoBeforeShare && !cameraOff
                    if (!shouldRestoreCamera) {
                        cameraOff = true
                        screenShareError = null
                        syncProximity()
                        syncCallService()
                        sendMediaState()
                        publish()
                        // offers go out in their own coroutine so the finally block does not wait
                        // for them
                        scope.launch { peers.entries.toList().forEach { (userId, conn) -> renegotiate(userId, conn.pc) } }
                        return@launch
                    }
                    val cameraIntent = cameraOffBeforeShare
                    val restored = scope.async { addLocalCamera(frontOnly = true) }.await()
                    // a call that ended, paused or changed media during the restore is left as it
                    // is
                    if (localMedia !== media || !active || onHold || sessionSuspended) return@launch
                    if (restored) {
                        // overrides the cameraOff that addLocalCamera set, so the state from
                        // before the share wins
                        cameraOff = cameraIntent
                        screenShareError = null
                    } else {
                        cameraOff = cameraIntent
                        screenShareError = "демонстрация остановлена, но камеру не удалось восстановить"
                        syncProximity()
                        syncCallService()
                        sendMediaState()
                    }
                    publish()
                    scope.launch {
                        peers.entries.toList().forEach { (userId, conn) ->
                            renegotiate(userId, conn.pc)
                        }
                    }
                } catch (error: Throwable) {
                    // video stays marked on with the camera off; runCatching keeps sendMediaState
                    // from throwing out of the handler
                    if (localMedia === media) {
                        screenShareError =
                            "${error.message ?: "не удалось закрыть демонстрацию экрана"}; камера не восстановлена"
                        cameraOff = true
                        isVideo = true
                        syncProximity()
                        syncCallService()
                        runCatching { sendMediaState() }
                    }
                    publish()
                } finally {
                    // busy is cleared only for the media this stop started with
                    if (localMedia === media) {
                        screenShareBusy = false
                        screenShareStopRequested = false
                        publish()
                        // after a failed restore the front camera is tried once more in the
                        // background
                        if (screenShareError != null && cameraOff) {
                            scope.launch { addLocalCamera(frontOnly = true) }
                        }
                    }
                }
            }
        }
    }

    /**
     * a failed offer to one peer is ignored so the loop moves on to the next; cancellation is
     * rethrown
     */
    internal suspend fun renegotiate(userId: String, pc: RtcPeer) {
        try {
            sendOffer(userId, pc, capAudio = true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
        }
    }

    internal fun applyVideoLimits() {
        if (localMedia?.screenSharing == true) {
            // screen share: 1.5 Mbps, 15 fps, full resolution
            peers.values.forEach { it.pc.capVideo(1_500_000, 15, 1.0) }
            videoCapped = true
            return
        }
        // direct calls and calls with fewer than two peers keep default quality until a cap has
        // been applied once; after that this path runs to lift it
        if ((direct && !videoCapped) || (peers.size < 2 && !videoCapped)) return
        // with two or more peers the camera is sent in reduced quality
        val crowded = peers.size >= 2
        val boost = if (crowded) 180_000 else 1_200_000
        val fps = if (crowded) 15 else VIDEO_FPS
        val resolutionScale = if (crowded) {
            localMedia?.videoWidth?.takeIf { it > 320 }?.toDouble()?.div(320.0) ?: 2.0
        } else 1.0
        peers.values.forEach {
            // a failing peer does not stop the cap for the others
            runCatching {
                it.pc.capVideo(boost, fps, resolutionScale)
            }
        }
        // logged only when the capped state changes
        if (crowded != videoCapped) {
            this.log.add(
                if (crowded) "видео зажато: 320x240, 15 к/с"
                else "видео вернули в обычное качество"
            )
        }
        videoCapped = crowded
    }

    override fun switchCamera() {
        onEngine {
            try {
                localMedia?.switchCamera {
                    onEngine { publish() }
                }
            } catch (error: Throwable) {
                // a failed camera switch keeps the current camera
            }
        }
    }

    /**
     * example: a command at 10_000 ms keeps routing settling until 12_000 ms
     */
    private val routeSettling: Boolean
        get() = routeCommandAt?.let { clock.now() - it < ROUTE_SETTLE_MS } == true

    private fun setSpeakerNow(on: Boolean, explicitReceiver: Boolean = false) {
        speakerOn = on
        bluetoothOn = false
        pickedDeviceId = null
        // the receiver is pinned only when it was chosen explicitly; an implicit earpiece route
        // prefers a wired device
        receiverPinned = !on && explicitReceiver
        routeCommandAt = clock.now()
        markSelectedId(
            when {
                on -> firstIdOfType("speaker")
                explicitReceiver -> firstIdOfType("receiver")
                else -> firstIdOfType("wired") ?: firstIdOfType("receiver")
            }
        )
        // published before routing so the choice shows even if routing fails; published again
        // after the proximity sync
        publish()
        // routing failures are ignored, the selection is still published
        if (on) {
            try {
                audio.setSpeaker(true)
            } catch (error: Throwable) {
            }
        } else {
            try {
                if (explicitReceiver) audio.routeReceiver() else audio.setSpeaker(false)
            } catch (error: Throwable) {
            }
        }
        syncProximity()
        publish()
    }

    private fun setBluetoothNow() {
        speakerOn = false
        bluetoothOn = true
        pickedDeviceId = null
        receiverPinned = false
        routeCommandAt = clock.now()
        markSelectedId(firstIdOfType("bluetooth"))
        publish()
        try {
            audio.preferBluetooth()
        } catch (error: Throwable) {
        }
        syncProximity()
        publish()
    }

    private fun selectedAudioDevice(): CallAudioDevice? = audioDevices.firstOrNull { it.selected }

    override fun refreshAudioDevices() {
        onEngine {
            refreshAudioDevicesNow()
        }
    }

}
