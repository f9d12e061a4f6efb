package ru.garsario.garsario.core.calls.engine

import org.webrtc.EglBase

/**
 * Движок P2P-звонков.
 */
interface RtcBackend {
    /** Общий EGL-контекст для отрисовки видео. */
    val eglContext: EglBase.Context?

    /** Локальные медиа: микрофон, а при [video] — ещё и камера. */
    suspend fun openLocalMedia(video: Boolean): RtcLocalMedia

    /**
     * Вызывается перед началом звонка.
     */
    fun beginCall() {}

    /**
     * Создаёт соединение с [userId] через [ice]-сервера. События соединения идут в [events].
     */
    fun createPeer(userId: String, ice: List<IceServerSpec>, events: RtcPeerEvents): RtcPeer
}
