/*
 * Turns gestures on the status player into playback calls. Each State argument is read when a
 * gesture fires, so the handler sees current values without being rebuilt. A long press starts a
 * hold and records it in held, so the release of that press can end it.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

@Suppress("ktlint:standard:function-naming")
internal fun StatusPlayerTapHandler(
    playback: StatusPlayback,
    interactiveNow: State<Boolean>,
    held: MutableState<Boolean>,
    video: StatusVideo?,
    nextStoryNow: State<(() -> Boolean)?>,
): PointerInputEventHandler =
    PointerInputEventHandler {
        detectTapGestures(
            onTap = {
                if (interactiveNow.value) {
                    val onNext = nextStoryNow.value
                    // A set next-story callback takes the tap, and otherwise playback gets the
                    // player's current playWhenReady.
                    if (onNext != null) {
                        onNext()
                    } else if (video != null) {
                        playback.onTap(playingNow = video.player.playWhenReady)
                    }
                }
            },
            onLongPress = {
                if (interactiveNow.value) {
                    playback.onHoldStart()
                    held.value = true
                }
            },
            onPress = {
                try {
                    tryAwaitRelease()
                } finally {
                    // finally also runs when the press is cancelled, and the held check keeps
                    // ordinary taps from ending a hold.
                    if (held.value) {
                        held.value = false
                        playback.onHoldEnd()
                    }
                }
            },
        )
    }
