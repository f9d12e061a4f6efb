package ru.garsario.garsario.core.calls.engine

import android.content.Intent
import org.webrtc.VideoTrack

/**
 * Локальные медиа звонка: микрофон, а при видео — ещё и камера.
 */
interface RtcLocalMedia {
    /** Открыта ли камера. */
    val hasVideo: Boolean
    /** Транслируется ли сейчас свой экран вместо камеры. */
    val screenSharing: Boolean get() = false

    /** Фронтальная ли сейчас камера. */
    val cameraFront: Boolean get() = true

    /** Ширина видео, если камера открыта. */
    val videoWidth: Int?

    /** Локальная видеодорожка. */
    val videoTrack: VideoTrack?

    /** Включает или выключает микрофон. */
    fun setAudioEnabled(enabled: Boolean)

    /** Включает или выключает камеру. */
    fun setVideoEnabled(enabled: Boolean)

    /** Переключает камеру и затем вызывает [onChanged]. */
    fun switchCamera(onChanged: () -> Unit) {
        // The default calls onChanged right after switchCamera() returns, so the callback cannot
        // observe a switch that completes later.
        switchCamera()
        // Not reached if switchCamera() throws.
        onChanged()
    }

    /** Приостанавливает захват камеры. */
    suspend fun pauseCameraCapture(): Boolean = true

    /** Возобновляет захват камеры. */
    suspend fun resumeCameraCapture(): Boolean = true

    /**
     * Добавляет фронтальную камеру. Вернёт, удалось ли.
     */
    suspend fun addFrontCamera(): Boolean = false

    /**
     * Добавляет вторую камеру. Вернёт, удалось ли.
     */
    suspend fun addCamera(): Boolean

    /**
     * Запускает трансляцию экрана по согласию [consent]. [onStopped] — когда трансляция остановлена
     * извне. Вернёт, удалось ли.
     */
    suspend fun startScreenSharing(consent: Intent, onStopped: () -> Unit): Boolean = false

    /**
     * Переключает камеру.
     */
    fun switchCamera()

    /** Останавливает трансляцию экрана. */
    suspend fun stopScreenSharing() {}

    fun dispose()
}
