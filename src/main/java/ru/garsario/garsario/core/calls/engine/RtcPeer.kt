package ru.garsario.garsario.core.calls.engine

/** Соединение с пиром — узкий контракт, только то, что нужно звонку. */
interface RtcPeer {
    suspend fun createOffer(): String

    suspend fun createAnswer(): String

    suspend fun setLocalDescription(kind: SdpKind, sdp: String)

    suspend fun setRemoteDescription(kind: SdpKind, sdp: String)

    suspend fun addIceCandidate(candidate: RtcCandidate)

    suspend fun stats(): List<RtcStat>

    /** Перезапускает ICE. */
    fun restartIce()

    fun close()

    /** Откатывает незавершённое согласование описаний. */
    suspend fun rollback()

    /** Заменяет локальное видео на дорожку из [media]. По умолчанию — [addLocalVideo]. */
    fun replaceLocalVideo(media: RtcLocalMedia): Boolean {
        // The default treats a replacement as an add and always returns true, so callers cannot
        // detect a failed replacement through this default.
        addLocalVideo(media)
        return true
    }

    /** Добавляет к соединению локальную видеодорожку из [media]. */
    fun addLocalVideo(media: RtcLocalMedia)

    /** Добавляет к соединению локальные дорожки из [media]. */
    fun addLocalTracks(media: RtcLocalMedia)

    /**
     * Включает или выключает удалённую аудиодорожку.
     */
    fun setRemoteAudioEnabled(enabled: Boolean) {}

    /**
     * Ограничивает битрейт аудио.
     */
    fun capAudioBitrate(bps: Int)

    /**
     * Ограничивает видео: битрейт, частоту кадров и уменьшение масштаба.
     */
    fun capVideo(bps: Int, fps: Int, scaleDown: Double)
}
