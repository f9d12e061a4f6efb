/*
 * Copies the player's position and duration into Compose state, inside the block handed to
 * pollVisibleMedia118.
 */
package ru.garsario.garsario.feature.chats.ui.media.view

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer

import ru.garsario.garsario.ui.power.pollVisibleMedia118

/** Опрос позиции и длительности плеера для таймлайна через pollVisibleMedia118. */
private suspend fun pollPlayerPosition(
    lifecycle: Lifecycle,
    player: ExoPlayer,
    position: MutableState<Long>,
    duration: MutableState<Long>,
) {
    lifecycle.pollVisibleMedia118 {
        position.value = player.currentPosition.coerceAtLeast(0L)
        val d = player.duration
        // ExoPlayer reports an unknown duration as the negative C.TIME_UNSET, which becomes 0
        // here, so readers can treat 0 as not known yet.
        duration.value = if (d > 0) d else 0L
    }
}
