package ru.garsario.garsario.feature.share

/** Готовый предпросмотр для экрана подтверждения. */
data class SharePreview(
    val items: List<ShareItem>,
    val text: String?,
    /** Копирование ещё идёт. */
    val copying: Boolean,
    /** Чего не вышло прочитать. */
    val problems: List<String>,
)
