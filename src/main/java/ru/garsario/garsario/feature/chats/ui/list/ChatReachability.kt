/*
 * Watches for a downward drag that starts with the list at its top and calls ChatReachState.hold,
 * so keeping the drag for CHAT_REACH_HOLD_MS lowers the list. Events are read on the Initial pass
 * without being consumed, and every exit path calls release, which cancels an unfinished hold.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal const val CHAT_REACH_HOLD_MS = 2_000L

/** Удержание свайпа вниз опускает список; жест ловится только от верха списка. */
internal fun Modifier.chatReachGesture(
    enabled: Boolean,
    listState: LazyListState,
    reach: ChatReachState,
    scope: CoroutineScope,
): Modifier = pointerInput(enabled, listState, reach) {
    if (!enabled) return@pointerInput
    try {
        awaitEachGesture {
            val first = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial,
            )
            // A gesture is ignored when it starts while the list can scroll up or is already
            // lowered.
            if (listState.canScrollBackward || reach.lowered) return@awaitEachGesture

            // With an 8 px touch slop, the finger must move 16 px before direction counts.
            val slop = viewConfiguration.touchSlop * 2f
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val pointer = event.changes.firstOrNull { it.id == first.id } ?: break
                    // A second finger, or lifting the first, ends tracking.
                    if (!pointer.pressed || event.changes.count { it.pressed } != 1) break

                    val delta: Offset = pointer.position - first.position
                    val inBounds = pointer.position.x in 0f..size.width.toFloat() &&
                        pointer.position.y in 0f..size.height.toFloat()
                    if (!inBounds) break

                    // Горизонтальный свайп этот жест не запускает.
                    if (abs(delta.x) > slop && abs(delta.x) >= abs(delta.y)) break

                    // Any sample below the slop cancels the timer, so the drag must stay past it
                    // for the whole hold. The same happens once the list can scroll back.
                    if (delta.y >= slop && !listState.canScrollBackward) {
                        reach.hold(scope)
                    } else {
                        reach.release()
                    }
                }
            } finally {
                reach.release()
            }
        }
    } finally {
        reach.release()
    }
}
