package ru.garsario.garsario.feature.statuses.media

/** Уровни компрессии видео: целевая длина короткой стороны. */
enum class CompressLevel(val shortSide: Int) {
    /**
     * Medium's 640 is the largest shortSide that StatusMediaBounds114.videoSize accepts.
     */
    Medium(640),
    Low(360),
}
