package ru.garsario.garsario.feature.share

/** То, что пришло в интенте шеринга: текст и/или потоки. */
data class SharePayload(
    val text: String?,
    val streams: List<SharedStream>,
)
