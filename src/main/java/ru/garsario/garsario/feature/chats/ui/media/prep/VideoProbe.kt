package ru.garsario.garsario.feature.chats.ui.media.prep

/** Описание параметров видео без Android SDK. */
data class VideoProbe(
    val width: Int,
    val height: Int,
    val fps: Float?,
    val durationMs: Long?,
    val rotation: Int = 0,
    /** MIME видеодорожки (`video/avc`, `video/hevc`, …). null — неизвестно. */
    val videoMime: String? = null,
) {
    /** Отображаемые размеры с учётом ориентации 90°/270°. */
    val displaySize: Pair<Int, Int>
        get() = if (rotation % 180 != 0) height to width else width to height
}
