/*
 * Display data for a YouTube link preview; only the title is required.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

data class YouTubePreview113(
    val title: String,
    val author: String?,
    val thumbnailUrl: String?,
)
