package ru.garsario.garsario.feature.chats.ui.media.cache

import java.io.File

/**
 * Implementations that cannot size voice files keep the null default of voiceSize123.
 */
interface AutoMediaFetcher090 {
    /** Returns null unless an implementation can tell the voice file size. */
    suspend fun voiceSize123(
        url: String,
        cap: Long,
        ownerEpoch: Long,
        allowed: () -> Boolean,
    ): Long? = null

    suspend fun fetch(
        url: String,
        cap: Long,
        expected: Long,
        allowed: () -> Boolean,
    ): File
}
