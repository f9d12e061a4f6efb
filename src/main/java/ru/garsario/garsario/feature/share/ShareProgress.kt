package ru.garsario.garsario.feature.share

/** Прогресс отправки: доля выполненного и короткая подпись. */
data class ShareProgress(
    val fraction: Float,
    val label: String,
)
