/*
 * Describes one media fetch by a non-blank key and kind; photos allow 5 MiB, other kinds 1 MiB.
 */
package ru.garsario.garsario.feature.statuses.media

data class StatusMediaRequest114(
    val key: String,
    val kind: StatusMediaKind114,
) {
    init { require(key.isNotBlank()) }
    val maxBytes: Long get() = if (kind == StatusMediaKind114.Photo) 5L * 1024L * 1024L else 1024L * 1024L
}
