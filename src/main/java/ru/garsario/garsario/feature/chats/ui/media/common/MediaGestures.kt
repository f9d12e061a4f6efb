package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.material3.ripple
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/**
 * Fires [onTap] for taps shorter than the long-press timeout, showing a ripple
 * while pressed. Exposed to accessibility as a button with the given [label].
 */
fun Modifier.quickTap(label: String? = null, onTap: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    // pointerInput is keyed only on interaction, so it does not restart when onTap changes;
    // reading the state calls the latest lambda.
    val tap = rememberUpdatedState(onTap)
    indication(interaction, ripple())
        .pointerInput(interaction) {
            awaitShortTaps(
                onPress = { interaction.tryEmit(it) },
                onRelease = { press, _ ->
                    interaction.tryEmit(PressInteraction.Release(press))
                    tap.value()
                },
                onCancel = { interaction.tryEmit(PressInteraction.Cancel(it)) },
            )
        }
        .semantics {
            role = Role.Button
            // Accessibility clicks skip the timeout and call the same callback; returning true
            // reports the action as handled.
            onClick(label) {
                tap.value()
                true
            }
        }
}

/**
 * Same quick tap as [quickTap] — but hands the callback the release
 * `x` and the container `width`.
 *
 * No ripple and no semantics are added here.
 */
internal fun Modifier.quickTapAt(onTap: (x: Float, width: Float) -> Unit): Modifier = composed {
    // pointerInput(Unit) never restarts, so the state supplies the newest callback.
    val onTapState = rememberUpdatedState(onTap)
    pointerInput(Unit) {
        awaitShortTaps(
            onPress = {},
            onRelease = { _, pos -> onTapState.value(pos.x, size.width.toFloat()) },
            onCancel = {},
        )
    }
}

/**
 * Taps faster than [viewConfiguration.longPressTimeoutMillis] fire [onRelease];
 * longer presses and cancelled gestures fire [onCancel].
 */
private suspend fun PointerInputScope.awaitShortTaps(
    onPress: (PressInteraction.Press) -> Unit,
    onRelease: (PressInteraction.Press, Offset) -> Unit,
    onCancel: (PressInteraction.Press) -> Unit,
) {
    awaitEachGesture {
        // Presses already consumed by a child are ignored here.
        val downChange = awaitFirstDown(requireUnconsumed = true)
        val press = PressInteraction.Press(downChange.position)
        onPress(press)
        // A null result means either the long-press timeout passed or waitForUpOrCancellation gave
        // up, so both cases end in onCancel.
        val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            waitForUpOrCancellation()
        }
        if (up != null) {
            // Consuming the up keeps enclosing tap detectors from firing for the same tap.
            up.consume()
            onRelease(press, up.position)
        } else {
            // Long press or cancelled gesture: nothing is consumed here.
            onCancel(press)
        }
    }
}
