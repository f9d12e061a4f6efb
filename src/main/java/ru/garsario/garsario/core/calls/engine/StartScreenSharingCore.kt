package ru.garsario.garsario.core.calls.engine

import android.content.Intent
import java.util.UUID
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper

/**
 * Захват экрана через MediaProjection: отдельный видео-трек для демонстрации.
 * [consent] — Intent из onActivityResult с разрешением на захват экрана. Размер вывода
 * capturer'а считается через screenOutputSize. Камера на это время ставится на паузу.
 */
internal suspend fun WebRtcBackend.startScreenSharingCore(media: WebRtcBackend.WebRtcLocalMedia, consent: Intent, onStopped: () -> Unit): Boolean {
    // Only one screen session can exist per media, and media that is already disposed is refused.
    if (media.disposed || media.screen != null) return false
    // lateinit lets the revoke lambda reach the capturer it is passed into. The lambda runs only
    // after construction has finished.
    lateinit var capturer: ScreenCapturerAndroid
    capturer = ScreenCapturerAndroid(
        consent,
        ScreenSharingCallback(
            onStopped = onStopped, backend = this, media = media,
            capturerProvider = { capturer },
        ),
    )
    val eglBase = this.eglBase()
    // Failing here returns before the source and track exist, so nothing has to be released yet.
    val helper = SurfaceTextureHelper.create("xion_screen", eglBase?.eglBaseContext) ?: return false

    val source = media.factory.createVideoSource(true)
    val track = media.factory.createVideoTrack("xion-screen-${UUID.randomUUID()}", source)
    val (captureWidth, captureHeight) = media.screenSize()
    val (outputWidth, outputHeight) = screenOutputSize(captureWidth, captureHeight)

    val configuration = ScreenConfigurationCallback(media, this, { capturer }, onStopped)
    val session = WebRtcBackend.ScreenParts(capturer, helper, source, track, outputWidth, configuration)
    // Every failure below goes through closeScreen, so the helper, source and track are never
    // leaked.
    try {
        capturer.initialize(helper, context, source.capturerObserver)
        // Адаптация вывода к рассчитанному размеру и запуск захвата в этом формате.
        source.adaptOutputFormat(outputWidth, outputHeight, 15)
        capturer.startCapture(outputWidth, outputHeight, 15)
        // Пока запускался захват, медиа могли закрыть: тогда сразу освобождаем экран.
        if (media.disposed) {
            media.closeScreen(session)
            return false
        }
        // Камера на паузу на время демонстрации.
        media.camera?.effectsProcessor?.setCaptureEnabled(false)
        media.camera?.capturer?.stopCapture()
        media.camera?.track?.setEnabled(false)
        // The session becomes visible only after capture has started and the camera is paused, so
        // a stop never meets a half-started session.
        media.screen = session
        // Подписка на смену конфигурации устройства.
        context.registerComponentCallbacks(configuration)
        return true
    } catch (e: Throwable) {
        log.add("демонстрация не запущена: $e")
        media.closeScreen(session)
        return false
    }
}
