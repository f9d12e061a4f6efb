/*
 * Player listener that copies the playing state onto the view's keep-screen-on flag.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/**
 * Удерживает экран включённым, пока идёт воспроизведение.
 */
private class KeepScreenOnListener(private val view: PlayerView) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Cleared whenever isPlaying turns false, so a paused video lets the screen sleep.
        view.keepScreenOn = isPlaying
    }
}
