/*
 * Controls that playback logic needs from a video player, with no ExoPlayer types.
 */
package ru.garsario.garsario.feature.statuses.ui

interface StatusVideoSink {
    fun play()

    fun pause()

    fun seekToStart()
}
