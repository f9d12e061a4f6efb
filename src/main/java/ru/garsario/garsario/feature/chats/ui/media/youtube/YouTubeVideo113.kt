/*
 * Holds a checked YouTube video id and derives watch and no-cookie embed URLs from it.
 */
package ru.garsario.garsario.feature.chats.ui.media.youtube

data class YouTubeVideo113(
    val videoId: String,
    val isShort: Boolean
) {
    init {
        // Rejected ids throw IllegalArgumentException here.
        require(YouTubeLinks113.validId(videoId))
    }

    val canonicalUrl: String get() = "https://www.youtube.com/watch?v=$videoId"
    val embedUrl: String get() = "https://www.youtube-nocookie.com/embed/$videoId"
}
