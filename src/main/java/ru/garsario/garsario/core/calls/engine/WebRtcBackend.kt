/*
 * Wraps the WebRTC Android library behind RtcBackend, covering a lazily built
 * PeerConnectionFactory and EGL context, local capture from the microphone, one camera and the
 * screen, and one peer connection per remote user. Camera and screen setup, pausing and teardown
 * run on one daemon thread, which is exposed as rtcDispatcher and also runs later() blocks, so
 * these steps never overlap. Local media is opened first, and its tracks are then attached to
 * peers through addLocalTracks or replaceLocalVideo. Each SDP or ICE call on a peer suspends until
 * the library's callback fires or a timeout expires. Release is staged: capturers stop at once,
 * while tracks, sources and connections are disposed DISPOSE_DELAY_MS later on the same thread.
 */
package ru.garsario.garsario.core.calls.engine

import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.media.projection.MediaProjection
import android.os.Build
import android.view.WindowManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.AddIceObserver
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import ru.garsario.garsario.core.calls.effects.CallEffects129
import ru.garsario.garsario.core.calls.effects.processing.CallVideoEffectsProcessor129
import ru.garsario.garsario.core.calls.log.CallLog

/**
 * Effects default to a fresh CallEffects129 for the application context. A null turnBridges means
 * no peer ever gets a TCP bridge.
 */
@Singleton
class WebRtcBackend @Inject constructor(
    @ApplicationContext private val context: Context,
    private val log: CallLog,
    private val effects: CallEffects129 = CallEffects129(context),
    private val turnBridges: TurnTcpBridgeFactory133? = null,
) : RtcBackend {

    /**
     * A single thread gives one ordering for every dispatched coroutine and scheduled block. As a
     * daemon thread it does not keep the process alive.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "xion-rtc").apply { isDaemon = true }
    }

    /**
     * Coroutines that switch to this dispatcher run on the same thread as later() blocks, so
     * capture setup is serialized with deferred disposal.
     */
    internal val rtcDispatcher: CoroutineDispatcher = executor.asCoroutineDispatcher()

    /**
     * This is null when EGL creation failed, so renderers that use it must accept a missing shared
     * context.
     */
    override val eglContext: EglBase.Context? get() = eglBase()?.eglBaseContext

    /**
     * Guards factory, egl and eglFailed.
     */
    private val lock = Any()
    private var factory: PeerConnectionFactory? = null
    private var egl: EglBase? = null
    /**
     * Once set, creation is never retried and eglBase() returns null for the life of this
     * singleton.
     */
    private var eglFailed = false

    /**
     * Creates the EGL context on first use under the lock. A failure is logged and remembered
     * instead of being thrown.
     */
    internal fun eglBase(): EglBase? = synchronized(lock) {
        egl ?: run {
            if (eglFailed) return null
            try {
                EglBase.create().also { egl = it }
            } catch (e: Throwable) {
                eglFailed = true
                log.add("EGL не создан: $e")
                null
            }
        }
    }

    /**
     * Built at most once. createFactory calls eglBase(), which takes the same lock again; this is
     * allowed because JVM monitors are reentrant.
     */
    private fun factory(): PeerConnectionFactory = synchronized(lock) {
        factory ?: createFactory().also { factory = it }
    }

    private fun createFactory(): PeerConnectionFactory {
        // Global library initialization must happen before any factory is built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(true)
                .createInitializationOptions(),
        )
        // Hardware echo cancellation and noise suppression are requested only on API 29 and later,
        // and low-latency audio only on API 26 and later.
        val hardwareAudio = Build.VERSION.SDK_INT >= 29
        val adm = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(hardwareAudio)
            .setUseLowLatency(Build.VERSION.SDK_INT >= 26)
            .setUseHardwareNoiseSuppressor(hardwareAudio)
            .createAudioDeviceModule()
        // Turns on the device's built-in noise suppressor only when the audio module reports
        // support for it.
        if (JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()) {
            adm.setNoiseSuppressorEnabled(true)
        }
        // Encoders and decoders share the EGL context with rendering. When EGL failed they receive
        // null.
        val sharedContext = eglBase()?.eglBaseContext
        return PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(XionVideoEncoderFactory(sharedContext))
            .setVideoDecoderFactory(XionVideoDecoderFactory(sharedContext))
            .createPeerConnectionFactory()
    }

    /**
     * Holds everything opened for one camera so closeCamera can release it as a unit. width is the
     * width of the supported format closest to 1280x720, or null when formats are unknown. front
     * is volatile because the switch callback writes it while other threads read it.
     */
    private class CameraParts(
        val enumerator: CameraEnumerator,
        val capturer: CameraVideoCapturer, val helper: SurfaceTextureHelper,
        val source: VideoSource, val track: VideoTrack, val width: Int?,
        @Volatile var front: Boolean,
        val effectsProcessor: CallVideoEffectsProcessor129,
    )
    /**
     * Holds everything opened for one screen capture. width is volatile because the configuration
     * callback rewrites it after rotation, and configuration is the callback that must be
     * unregistered when capture closes.
     */
    private class ScreenParts(
        val capturer: ScreenCapturerAndroid, val helper: SurfaceTextureHelper,
        val source: VideoSource, val track: VideoTrack, @Volatile var width: Int,
        val configuration: ComponentCallbacks,
    )

    /**
     * Forwards the call start to the effects pipeline.
     */
    override fun beginCall() {
        effects.beginCall()
    }

    /**
     * Builds the media on the rtc thread. The microphone track is always created. If video was
     * requested and no camera opens, the half-built media is disposed before the exception, so the
     * caller never holds media it must clean up.
     */
    override suspend fun openLocalMedia(video: Boolean): RtcLocalMedia =
        acquireLocalMedia(dispatcher = rtcDispatcher) {
            WebRtcLocalMedia(factory()).also { local ->
                if (video && !local.openCameraNow()) {
                    local.dispose()
                    throw RtcException("камера не открылась")
                }
            }
        }

    /**
     * The optional TURN bridge adds its own local ICE server to the list. Credentials are set only
     * when both username and credential are present. Any failure closes the bridge and rethrows;
     * on success the returned peer owns the bridge and closes it.
     */
    override fun createPeer(userId: String, ice: List<IceServerSpec>, events: RtcPeerEvents): RtcPeer {
        val bridge = turnBridges?.forPeer(ice)
        try {
            val servers = (ice + listOfNotNull(bridge?.localIce)).map { spec ->
                val b = PeerConnection.IceServer.builder(spec.urls)
                if (spec.username != null && spec.credential != null) {
                    b.setUsername(spec.username)
                    b.setPassword(spec.credential)
                }
                b.createIceServer()
            }
            // Unified Plan is used throughout. Gathering on any address and port is enabled only
            // when a bridge is in use.
            val cfg = PeerConnection.RTCConfiguration(servers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                if (bridge != null) enableIceGatheringOnAnyAddressPorts = true
            }
            // The observer must exist before the connection because the library reports events to
            // it. The peer keeps it to gate remote audio.
            val observer = PeerObserver(events)
            val pc = factory().createPeerConnection(cfg, observer)
                ?: throw RtcException("соединение не создано")
            return WebRtcPeer(pc, observer, bridge)
        } catch (e: Throwable) {
            bridge?.close()
            throw e
        }
    }

    /**
     * Owns one audio track, created in init, plus at most one camera and one screen capture.
     * Fields are volatile because getters and toggles are read from caller threads while the rtc
     * thread writes them.
     */
    private inner class WebRtcLocalMedia(private val f: PeerConnectionFactory) : RtcLocalMedia {
        val audioTrack: AudioTrack
        private val audioSource: AudioSource
        @Volatile var camera: CameraParts? = null
        /**
         * Survives camera reopening: openCamera skips startCapture while this is set.
         */
        @Volatile var cameraCapturePaused = false
        @Volatile var screen: ScreenParts? = null
        @Volatile var disposed = false
        /**
         * Remembers the user's video toggle so resume and stopScreenSharing can restore camera
         * processing to match it.
         */
        @Volatile var cameraVideoEnabled = true

        override val screenSharing: Boolean get() = screen != null
        override val hasVideo: Boolean get() = screen != null || camera != null

        /**
         * NonCancellable keeps a cancelled caller from abandoning a half-built capturer. Returns
         * false after dispose or on any setup failure, and true if sharing is already active.
         * onStopped fires when the media projection stops.
         */
        override suspend fun startScreenSharing(consent: Intent, onStopped: () -> Unit): Boolean =
            withContext(rtcDispatcher + NonCancellable) {
                if (disposed) return@withContext false
                if (screen != null) return@withContext true
                // Sizes are read before the capturer exists. For example, 1080x2400 bounds start
                // capture at 1080x2400 and 30 fps.
                val (width, height) = screenSize()
                val capturer = ScreenCapturerAndroid(consent, object : MediaProjection.Callback() {
                    override fun onStop() {
                        onStopped()
                    }
                })
                // Without a texture helper nothing can be captured, so the capturer is released
                // and sharing is refused.
                val helper = SurfaceTextureHelper.create("xion_screen", eglBase()?.eglBaseContext) ?: run {
                    capturer.dispose()
                    return@withContext false
                }
                // The true argument marks this source as a screencast.
                val source = f.createVideoSource(true)
                // Follows rotation and size changes of the display
                val configuration = object : ComponentCallbacks {
                    override fun onConfigurationChanged(newConfig: Configuration) {
                        // The callback is moved onto the rtc thread so it is ordered with stop and
                        // dispose. It re-reads screen when it runs, so it does nothing if sharing
                        // has ended. A failed format change is ignored, but the width is still
                        // updated.
                        later(0) {
                            val parts = screen ?: return@later
                            val (w, h) = screenSize()
                            try { parts.capturer.changeCaptureFormat(w, h, CAMERA_FPS) } catch (_: Throwable) {}
                            parts.width = w
                        }
                    }

                    override fun onLowMemory() {}
                }
                // Any failure while initializing, starting or creating the track unwinds every
                // part. Each release is wrapped separately so one failing call does not skip the
                // rest.
                val track = try {
                    capturer.initialize(helper, context, source.capturerObserver)
                    capturer.startCapture(width, height, CAMERA_FPS)
                    f.createVideoTrack("xion-s-${UUID.randomUUID()}", source)
                } catch (e: Throwable) {
                    log.add("screen capture: $e")
                    runCatching { capturer.stopCapture() }
                    runCatching { capturer.dispose() }
                    runCatching { helper.dispose() }
                    runCatching { source.dispose() }
                    return@withContext false
                }
                // dispose() may have run while capture was starting. The new parts were never
                // published, so they are released here.
                if (disposed) {
                    closeScreen(ScreenParts(capturer, helper, source, track, width, configuration))
                    return@withContext false
                }
                // Rotation tracking begins only once the capture is about to be published.
                context.registerComponentCallbacks(configuration)
                screen = ScreenParts(capturer, helper, source, track, width, configuration)
                // While the screen is the outgoing video, camera frames stop going through the
                // effects processor. The camera capturer itself keeps running.
                camera?.let { it.effectsProcessor.setCaptureEnabled(false) }
                true
            }

        /**
         * Clearing screen first makes videoTrack return the camera track again. Peers keep sending
         * the screen track until replaceLocalVideo is called on them. Camera processing resumes
         * only if video is enabled and capture is not paused.
         */
        override suspend fun stopScreenSharing() {
            withContext(rtcDispatcher + NonCancellable) {
                val parts = screen ?: return@withContext
                screen = null
                closeScreen(parts)
                camera?.let { it.effectsProcessor.setCaptureEnabled(cameraVideoEnabled && !cameraCapturePaused) }
            }
        }

        /**
         * Runs at construction, inside openLocalMedia on the rtc thread. It creates the audio
         * source with the optional processing constraints and wraps it in a uniquely named track.
         */
        init {
            val m = audioConstraints()
            audioSource = f.createAudioSource(m)
            audioTrack = f.createAudioTrack("xion-a-${UUID.randomUUID()}", audioSource)
        }

        /**
         * A screen share takes priority over the camera for both the track and its width.
         */
        override val videoTrack: VideoTrack? get() = screen?.track ?: camera?.track
        override val videoWidth: Int? get() = screen?.width ?: camera?.width
        /**
         * Defaults to true when no camera is open.
         */
        override val cameraFront: Boolean get() = camera?.front ?: true

        /**
         * On API 30 and later this uses the maximum window bounds, and on older versions the
         * display metrics. Each side is clamped to at least 1 so the capture format is never zero.
         */
        fun screenSize(): Pair<Int, Int> {
            if (Build.VERSION.SDK_INT >= 30) {
                val bounds: Rect = context.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
                return bounds.width().coerceAtLeast(1) to bounds.height().coerceAtLeast(1)
            }
            val metrics = context.resources.displayMetrics
            return metrics.widthPixels.coerceAtLeast(1) to metrics.heightPixels.coerceAtLeast(1)
        }

        /**
         * No-op after dispose, because the track may already be scheduled for release. Library
         * errors are swallowed.
         */
        override fun setAudioEnabled(enabled: Boolean) {
            if (disposed) return
            try { audioTrack.setEnabled(enabled) } catch (_: Throwable) {}
        }

        /**
         * The flag is stored even if no camera is open. Because videoTrack may be the screen
         * track, this toggle also enables or disables a screen share, still gated by the camera
         * pause flag.
         */
        override fun setVideoEnabled(enabled: Boolean) {
            if (disposed) return
            cameraVideoEnabled = enabled
            camera?.effectsProcessor?.setCaptureEnabled(enabled && !cameraCapturePaused && screen == null)
            try { videoTrack?.setEnabled(enabled && !cameraCapturePaused) } catch (_: Throwable) {}
        }

        override suspend fun addCamera(): Boolean = withContext(rtcDispatcher + NonCancellable) {
            openCameraNow()
        }

        /**
         * Returns false if the camera that is already open faces the rear.
         */
        override suspend fun addFrontCamera(): Boolean = withContext(rtcDispatcher + NonCancellable) {
            openCameraNow(frontOnly = true)
        }

        /**
         * The flag is set before checking for a camera, so a camera opened later starts without
         * capturing. Returns true when there is no camera. If stopCapture fails it returns false,
         * but the flag stays set.
         */
        override suspend fun pauseCameraCapture(): Boolean = withContext(rtcDispatcher + NonCancellable) {
            if (disposed) return@withContext false
            if (cameraCapturePaused) return@withContext true
            cameraCapturePaused = true
            val cam = camera ?: return@withContext true
            cam.effectsProcessor.setCaptureEnabled(false)
            try { cam.track.setEnabled(false) } catch (_: Throwable) {}
            try {
                cam.capturer.stopCapture()
                true
            } catch (e: Throwable) {
                log.add("camera pause: $e")
                false
            }
        }

        /**
         * Capture restarts at 1280x720 and 30 fps. If that fails the flag has already been cleared
         * and false is returned. Processing resumes only when video is enabled and no screen share
         * is active.
         */
        override suspend fun resumeCameraCapture(): Boolean = withContext(rtcDispatcher + NonCancellable) {
            if (disposed) return@withContext false
            if (!cameraCapturePaused) return@withContext true
            cameraCapturePaused = false
            val cam = camera ?: return@withContext true
            try {
                cam.capturer.startCapture(CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_FPS)
            } catch (e: Throwable) {
                log.add("camera resume: $e")
                return@withContext false
            }
            cam.effectsProcessor.setCaptureEnabled(cameraVideoEnabled && screen == null)
            try { cam.track.setEnabled(cameraVideoEnabled) } catch (_: Throwable) {}
            true
        }

        /**
         * An existing camera is reused. With frontOnly the result is whether that camera faces
         * front. Open errors are logged and reported as false. Parts opened after dispose are
         * released at once because their track was never handed out.
         */
        fun openCameraNow(frontOnly: Boolean = false): Boolean {
            camera?.let { return !frontOnly || it.front }
            val opened = try { openCamera(frontOnly) } catch (e: Throwable) {
                log.add("камера не открылась: $e"); null
            } ?: return false
            if (disposed) {
                closeCamera(opened, immediately = true)
                return false
            }
            camera = opened
            return true
        }

        /**
         * Uses Camera2 when the device supports it, otherwise Camera1. A front-facing device is
         * always preferred, and the first device is the fallback only when frontOnly is false.
         * Returns null when there are no devices, no match, no capturer or no texture helper.
         */
        private fun openCamera(frontOnly: Boolean): CameraParts? {
            val enumerator: CameraEnumerator =
                if (Camera2Enumerator.isSupported(context)) Camera2Enumerator(context)
                else Camera1Enumerator(false)
            val names = enumerator.deviceNames
            if (names.isEmpty()) return null
            val name = names.firstOrNull { enumerator.isFrontFacing(it) }
                ?: (if (frontOnly) null else names.first()) ?: return null
            val capturer = enumerator.createCapturer(name, null) ?: return null
            val helper = SurfaceTextureHelper.create("xion_camera", eglBase()?.eglBaseContext) ?: run {
                capturer.dispose(); return null
            }
            val source = f.createVideoSource(false)
            // The processor sits between capturer and source: the capturer delivers frames to it,
            // and it forwards them to the source's observer.
            val processor = CallVideoEffectsProcessor129(context, effects, source.capturerObserver)
            try {
                // The enabled state is applied before initialize so the first frames already
                // respect the toggle and pause flags.
                processor.setCaptureEnabled(cameraVideoEnabled && !cameraCapturePaused)
                capturer.initialize(helper, context, processor)
                if (!cameraCapturePaused) {
                    capturer.startCapture(CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_FPS)
                }
            } catch (e: Throwable) {
                processor.close()
                runCatching { capturer.stopCapture() }
                runCatching { capturer.dispose() }
                runCatching { helper.dispose() }
                runCatching { source.dispose() }
                throw e
            }
            // Picks the supported format with the least summed width and height distance from
            // 1280x720. For example, 1920x1080 scores 640+360=1000 and 1280x960 scores 0+240=240,
            // so 1280 is chosen. The result is null when formats are unavailable or empty.
            val w = try {
                enumerator.getSupportedFormats(name)?.minByOrNull {
                    abs(it.width - CAMERA_WIDTH) + abs(it.height - CAMERA_HEIGHT)
                }?.width
            } catch (_: Throwable) { null }
            val track = try { f.createVideoTrack("xion-v-${UUID.randomUUID()}", source) } catch (e: Throwable) {
                processor.close()
                runCatching { capturer.stopCapture() }
                runCatching { capturer.dispose() }
                runCatching { helper.dispose() }
                runCatching { source.dispose() }
                throw e
            }
            return CameraParts(enumerator, capturer, helper, source, track, w,
                front = enumerator.isFrontFacing(name), effectsProcessor = processor)
        }

        override fun switchCamera() = switchCamera {}

        /**
         * Runs on the caller's thread. It is ignored while sharing the screen or while paused. The
         * target is the first device facing the opposite way to the current camera, and if none
         * exists nothing happens. front and onChanged update only on success; errors are logged,
         * and synchronous exceptions are swallowed.
         */
        override fun switchCamera(onChanged: () -> Unit) {
            if (screen != null || cameraCapturePaused) return
            val cam = camera ?: return
            try {
                val names = cam.enumerator.deviceNames
                val target = names.firstOrNull {
                    cam.enumerator.isFrontFacing(it) != cam.front
                } ?: return
                // The effects processor is invalidated before frames from the other device arrive.
                cam.effectsProcessor.invalidate()
                cam.capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                        cam.front = isFrontCamera
                        onChanged()
                    }

                    override fun onCameraSwitchError(errorDescription: String?) {
                        log.add("switchCamera: $errorDescription")
                    }
                }, target)
            } catch (_: Throwable) {}
        }

        /**
         * Idempotent. Fields are cleared and audio is muted immediately, so getters report no
         * video from now on. The actual release runs on the rtc thread: screen and camera are
         * closed first, then the audio track and source after a further DISPOSE_DELAY_MS. Start
         * and open paths that are running concurrently check disposed and release their own parts.
         */
        override fun dispose() {
            if (disposed) return
            disposed = true
            val screenParts = screen
            screen = null
            val cam = camera
            camera = null
            try { audioTrack.setEnabled(false) } catch (_: Throwable) {}
            later(0) {
                screenParts?.let { closeScreen(it) }
                cam?.let { closeCamera(it, immediately = false) }
                later(DISPOSE_DELAY_MS) {
                    try { audioTrack.dispose() } catch (_: Throwable) {}
                    try { audioSource.dispose() } catch (_: Throwable) {}
                }
            }
        }

        /**
         * Unregistration failures are ignored. The capturer and helper stop now, while disposal of
         * the track and source is deferred by DISPOSE_DELAY_MS.
         */
        private fun closeScreen(parts: ScreenParts) {
            try { context.unregisterComponentCallbacks(parts.configuration) } catch (_: Exception) {}
            runCatching { parts.capturer.stopCapture() }
            runCatching { parts.capturer.dispose() }
            runCatching { parts.helper.dispose() }
            later(DISPOSE_DELAY_MS) {
                parts.track.dispose()
                parts.source.dispose()
            }
        }

        /**
         * immediately is true only for parts whose track was never published. Otherwise the track
         * and source are released after DISPOSE_DELAY_MS.
         */
        private fun closeCamera(cam: CameraParts, immediately: Boolean) {
            cam.effectsProcessor.close()
            try { cam.capturer.stopCapture() } catch (_: Throwable) {}
            try { cam.capturer.dispose() } catch (_: Throwable) {}
            try { cam.helper.dispose() } catch (_: Throwable) {}
            val release = {
                try { cam.track.dispose() } catch (_: Throwable) {}
                try { cam.source.dispose() } catch (_: Throwable) {}
            }
            if (immediately) release() else later(DISPOSE_DELAY_MS, release)
        }
    }

    /**
     * Exceptions from the block are swallowed. If scheduling itself throws, for example after the
     * executor is rejected, the block is dropped silently.
     */
    internal fun later(delayMs: Long, block: () -> Unit) {
        try { executor.schedule({ try { block() } catch (_: Throwable) {} }, delayMs, TimeUnit.MILLISECONDS) }
        catch (_: Throwable) {}
    }

    /**
     * Owns one connection, its observer and an optional bridge. After close, SDP, ICE and track
     * operations throw through alive(), while the audio gate and the bitrate caps become no-ops.
     */
    private inner class WebRtcPeer(
        val pc: PeerConnection,
        private val observer: PeerObserver,
        private val turnBridge133: TurnTcpBridge133?,
    ) : RtcPeer {
        @Volatile private var closed = false
        /**
         * The id of the sender carrying local video. It is recorded the first time video is added
         * so later swaps reuse that sender instead of adding another.
         */
        private var videoSenderId: String? = null

        override fun setRemoteAudioEnabled(enabled: Boolean) {
            if (!closed) observer.setRemoteAudioEnabled(enabled)
        }

        /**
         * media must be a WebRtcLocalMedia from this backend, or the cast throws. Audio is always
         * added, and video only when a track exists.
         */
        override fun addLocalTracks(media: RtcLocalMedia) {
            alive()
            val m = media as WebRtcLocalMedia
            pc.addTrack(m.audioTrack, listOf(STREAM_ID))
            m.videoTrack?.let {
                videoSenderId = pc.addTrack(it, listOf(STREAM_ID))?.id()
            }
        }

        /**
         * Same as replaceLocalVideo, except whether a new sender was added is discarded.
         */
        override fun addLocalVideo(media: RtcLocalMedia) {
            alive()
            replaceLocalVideo(media)
        }

        /**
         * Returns true only when a new sender was added. With an existing sender, the track is
         * swapped in place without passing ownership, and a null track clears the sender. Example:
         * the first call with a camera track adds a sender and returns true; a later call with the
         * screen track swaps it and returns false.
         */
        override fun replaceLocalVideo(media: RtcLocalMedia): Boolean {
            alive()
            val newTrack = media.videoTrack
            val sid = videoSenderId
            if (sid != null) {
                val sender = pc.senders.firstOrNull { it.id() == sid }
                    ?: throw RtcException("отправитель видеодорожки не найден")
                if (!sender.setTrack(newTrack, false))
                    throw RtcException("видеодорожка не переключилась")
                return false
            }
            val track = newTrack ?: return false
            val created = pc.addTrack(track, listOf(STREAM_ID))
                ?: throw RtcException("видеодорожка не добавлена")
            videoSenderId = created.id()
            return true
        }

        /**
         * Applies to every sender carrying an audio track. A sender with no encodings gets one
         * active encoding holding the cap. Because runCatching wraps the whole loop, an exception
         * skips the remaining senders.
         */
        override fun capAudioBitrate(bps: Int) {
            if (closed) return
            runCatching {
                for (sender in pc.senders) {
                    val track = sender.track() ?: continue
                    if (track.kind() != "audio") continue
                    val p = sender.parameters
                    if (p.encodings.isEmpty()) {
                        p.encodings.add(RtpParameters.Encoding(null, true, null).apply {
                            maxBitrateBps = bps
                        })
                    } else {
                        for (e in p.encodings) {
                            e.maxBitrateBps = bps
                        }
                    }
                    sender.setParameters(p)
                }
            }
        }

        /**
         * Same pattern for video senders, also setting frame rate and downscale. For example,
         * scaleDown 2.0 turns a 1280x720 source into 640x360.
         */
        override fun capVideo(bps: Int, fps: Int, scaleDown: Double) {
            if (closed) return
            runCatching {
                for (sender in pc.senders) {
                    val track = sender.track() ?: continue
                    if (track.kind() != "video") continue
                    val p = sender.parameters
                    if (p.encodings.isEmpty()) {
                        p.encodings.add(RtpParameters.Encoding(null, true, scaleDown).apply {
                            maxBitrateBps = bps
                            maxFramerate = fps
                        })
                    } else {
                        for (e in p.encodings) {
                            e.maxBitrateBps = bps
                            e.maxFramerate = fps
                            e.scaleResolutionDownBy = scaleDown
                        }
                    }
                    sender.setParameters(p)
                }
            }
        }

        /**
         * Offers and answers both ask to receive audio and video.
         */
        override suspend fun createOffer(): String {
            alive(); return createSdp { pc.createOffer(it, sdpConstraints()) }
        }

        override suspend fun createAnswer(): String {
            alive(); return createSdp { pc.createAnswer(it, sdpConstraints()) }
        }

        override suspend fun setLocalDescription(kind: SdpKind, sdp: String) {
            alive()
            setSdp { pc.setLocalDescription(it, SessionDescription(kind.webrtc, sdp)) }
        }

        /**
         * A ROLLBACK description with an empty SDP discards a pending local offer and returns
         * signaling to stable.
         */
        override suspend fun rollback() {
            alive()
            setSdp { pc.setLocalDescription(it, SessionDescription(SessionDescription.Type.ROLLBACK, "")) }
        }

        override suspend fun setRemoteDescription(kind: SdpKind, sdp: String) {
            alive()
            setSdp { pc.setRemoteDescription(it, SessionDescription(kind.webrtc, sdp)) }
        }

        /**
         * A missing sdpMid becomes an empty string and a missing line index becomes 0. A library
         * failure throws with its message, and no reply within 10 s throws as well.
         */
        override suspend fun addIceCandidate(candidate: RtcCandidate) {
            alive()
            val c = IceCandidate(candidate.sdpMid ?: "", candidate.sdpMLineIndex ?: 0, candidate.candidate)
            val ok = withTimeoutOrNull(OP_TIMEOUT_MS) {
                suspendCancellableCoroutine<Unit> { k ->
                    pc.addIceCandidate(c, object : AddIceObserver {
                        override fun onAddSuccess() { k.resume(Unit) }
                        override fun onAddFailure(error: String?) {
                            k.resumeWithException(RtcException("addIceCandidate: $error"))
                        }
                    })
                }
            }
            if (ok == null) throw RtcException("кандидат: нет ответа")
        }

        override fun restartIce() { alive(); pc.restartIce() }

        /**
         * Each entry of the report becomes an RtcStat with its type, id and members. No reply
         * within 5 s throws.
         */
        override suspend fun stats(): List<RtcStat> {
            alive()
            return withTimeoutOrNull(STATS_TIMEOUT_MS) {
                suspendCancellableCoroutine<List<RtcStat>> { k ->
                    pc.getStats { report ->
                        k.resume(report.statsMap.values.map { RtcStat(it.type, it.id, it.members) })
                    }
                }
            } ?: throw RtcException("статистика: нет ответа")
        }

        /**
         * Idempotent. The bridge and audio gate close synchronously. The connection is closed on
         * the rtc thread and disposed DISPOSE_DELAY_MS later.
         */
        override fun close() {
            if (closed) return
            closed = true
            turnBridge133?.close()
            observer.closeAudioGate()
            later(0) {
                try { pc.close() } catch (_: Throwable) {}
                later(DISPOSE_DELAY_MS) { pc.dispose() }
            }
        }

        /**
         * A create failure, a null description and a timeout all resume as null and surface as the
         * same exception. The set callbacks are ignored here.
         */
        private suspend fun createSdp(start: (SdpObserver) -> Unit): String =
            withTimeoutOrNull(OP_TIMEOUT_MS) {
                suspendCancellableCoroutine<String?> { k ->
                    start(object : SdpObserver {
                        override fun onCreateSuccess(sd: SessionDescription?) { k.resume(sd?.description) }
                        override fun onCreateFailure(error: String?) { k.resume(null) }
                        override fun onSetSuccess() {}
                        override fun onSetFailure(error: String?) {}
                    })
                }
            } ?: throw RtcException("описание сессии: нет ответа")

        /**
         * Only the set callbacks matter. A failure and a timeout both produce the same exception.
         */
        private suspend fun setSdp(start: (SdpObserver) -> Unit) {
            val ok = withTimeoutOrNull(OP_TIMEOUT_MS) {
                suspendCancellableCoroutine<Unit?> { k ->
                    start(object : SdpObserver {
                        override fun onCreateSuccess(sd: SessionDescription?) {}
                        override fun onCreateFailure(error: String?) { k.resume(null) }
                        override fun onSetSuccess() { k.resume(Unit) }
                        override fun onSetFailure(error: String?) { k.resume(null) }
                    })
                }
            }
            if (ok == null) throw RtcException("применение описания: нет ответа")
        }

        private fun alive() { if (closed) throw RtcException("соединение закрыто") }
    }

    /**
     * Translates library callbacks into RtcPeerEvents; a null state returns before any event is
     * sent. Remote audio tracks are collected in an IncomingAudioGate, which is given
     * track.setEnabled as its action.
     */
    private class PeerObserver(private val events: RtcPeerEvents) : PeerConnection.Observer {
        private val incomingAudio = IncomingAudioGate<AudioTrack> { track, enabled ->
            track.setEnabled(enabled)
        }

        fun setRemoteAudioEnabled(enabled: Boolean) {
            incomingAudio.setEnabled(enabled)
        }

        fun closeAudioGate() {
            incomingAudio.close()
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {
            events.onSignalingState(
                when (state) {
                    null -> return
                    PeerConnection.SignalingState.STABLE -> RtcSignalingState.Stable
                    PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> RtcSignalingState.HaveLocalOffer
                    PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER -> RtcSignalingState.HaveLocalPranswer
                    PeerConnection.SignalingState.HAVE_REMOTE_OFFER -> RtcSignalingState.HaveRemoteOffer
                    PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER -> RtcSignalingState.HaveRemotePranswer
                    PeerConnection.SignalingState.CLOSED -> RtcSignalingState.Closed
                },
            )
        }

        /**
         * ICE connection states are reported as strings such as "RTCIceConnectionStateConnected".
         */
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            events.onIceConnectionState(
                when (state) {
                    null -> return
                    PeerConnection.IceConnectionState.NEW -> "RTCIceConnectionStateNew"
                    PeerConnection.IceConnectionState.CHECKING -> "RTCIceConnectionStateChecking"
                    PeerConnection.IceConnectionState.CONNECTED -> "RTCIceConnectionStateConnected"
                    PeerConnection.IceConnectionState.COMPLETED -> "RTCIceConnectionStateCompleted"
                    PeerConnection.IceConnectionState.FAILED -> "RTCIceConnectionStateFailed"
                    PeerConnection.IceConnectionState.DISCONNECTED -> "RTCIceConnectionStateDisconnected"
                    PeerConnection.IceConnectionState.CLOSED -> "RTCIceConnectionStateClosed"
                },
            )
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            events.onConnectionState(
                when (newState) {
                    null -> return
                    PeerConnection.PeerConnectionState.NEW -> RtcState.New
                    PeerConnection.PeerConnectionState.CONNECTING -> RtcState.Connecting
                    PeerConnection.PeerConnectionState.CONNECTED -> RtcState.Connected
                    PeerConnection.PeerConnectionState.DISCONNECTED -> RtcState.Disconnected
                    PeerConnection.PeerConnectionState.FAILED -> RtcState.Failed
                    PeerConnection.PeerConnectionState.CLOSED -> RtcState.Closed
                },
            )
        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            events.onIceGatheringState(
                when (state) {
                    null -> return
                    PeerConnection.IceGatheringState.NEW -> "RTCIceGatheringStateNew"
                    PeerConnection.IceGatheringState.GATHERING -> "RTCIceGatheringStateGathering"
                    PeerConnection.IceGatheringState.COMPLETE -> "RTCIceGatheringStateComplete"
                },
            )
        }

        /**
         * Null candidates are dropped.
         */
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            events.onIceCandidate(RtcCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex))
        }

        /**
         * Audio tracks reach the gate from onAddStream, onAddTrack and onTrack alike.
         */
        override fun onAddStream(stream: MediaStream?) {
            stream?.audioTracks.orEmpty().forEach(incomingAudio::add)
        }

        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            val t = try { receiver?.track() } catch (_: RuntimeException) { null }
            (t as? AudioTrack)?.let(incomingAudio::add)
        }

        /**
         * Audio tracks go to the gate. Every received track is also reported to events, as a
         * VideoTrack or as null for non-video tracks.
         */
        override fun onTrack(transceiver: RtpTransceiver?) {
            val t = try { transceiver?.receiver?.track() } catch (_: Throwable) { null } ?: return
            (t as? AudioTrack)?.let(incomingAudio::add)
            events.onRemoteTrack(t as? VideoTrack)
        }

        /**
         * These callbacks are not used.
         */
        override fun onDataChannel(dataChannel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    }

    /**
     * The camera requests 1280x720, and 30 fps is used for both camera and screen. SDP and ICE
     * calls time out after 10 s, stats after 5 s, and deferred disposal waits 5 s.
     */
    private companion object {
        const val CAMERA_WIDTH = 1280
        const val CAMERA_HEIGHT = 720
        const val CAMERA_FPS = 30
        const val STREAM_ID = "xion-local"
        const val OP_TIMEOUT_MS = 10_000L
        const val STATS_TIMEOUT_MS = 5_000L
        const val DISPOSE_DELAY_MS = 5_000L

        fun sdpConstraints(): MediaConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }

        /**
         * All processing keys are optional, so an unsupported key does not fail source creation.
         */
        fun audioConstraints(): MediaConstraints = MediaConstraints().apply {
            optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            optional.add(MediaConstraints.KeyValuePair("echoCancellation", "true"))
            optional.add(MediaConstraints.KeyValuePair("googEchoCancellation2", "true"))
            optional.add(MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"))
        }

        /**
         * Maps the app's offer and answer kinds to the library's description types.
         */
        val SdpKind.webrtc: SessionDescription.Type
            get() = when (this) {
                SdpKind.Offer -> SessionDescription.Type.OFFER
                SdpKind.Answer -> SessionDescription.Type.ANSWER
            }
    }
}
