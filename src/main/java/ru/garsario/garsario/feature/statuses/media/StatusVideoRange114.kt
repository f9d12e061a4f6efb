package ru.garsario.garsario.feature.statuses.media

/** Clamps a requested byte range to at most MAX_BYTES. */
object StatusVideoRange114 {
    const val MAX_BYTES = 8L * 1024 * 1024

    fun end(position: Long, requestedEnd: Long, total: Long): Long {
        require(total in 1L..28L * 1024 * 1024 && position in 0 until requestedEnd && requestedEnd <= total)
        // Position 0 and requestedEnd 20 MiB give 8 MiB; shorter requests stay unchanged.
        return position + minOf(requestedEnd - position, MAX_BYTES)
    }
}
