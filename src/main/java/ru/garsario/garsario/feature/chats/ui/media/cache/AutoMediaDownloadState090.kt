/*
 * Counters for automatic media downloads, each starting at zero.
 */
package ru.garsario.garsario.feature.chats.ui.media.cache

data class AutoMediaDownloadState090(
    val queued: Int = 0,
    val active: Int = 0,
    val completed: Int = 0,
    val failed: Int = 0,
    val dropped: Int = 0,
)
