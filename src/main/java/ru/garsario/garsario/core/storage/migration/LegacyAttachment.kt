package ru.garsario.garsario.core.storage.migration

/**
 * Вложение legacy-сообщения.
 */
data class LegacyAttachment(
    val kind: String,
    val url: String,
    val name: String?,
    val size: Long?,
    val mime: String?,
    val durationMs: Long?,
    val waveform: List<Double>?,
    val localPath: String?,
)
