/*
 * Maps the shared silent flag onto player volume: 0 when silent, otherwise full volume of 1.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private fun applyPlayerVolume(player: ExoPlayer, silent: MutableState<Boolean>) {
    player.volume = if (silent.value) 0f else 1f
}
