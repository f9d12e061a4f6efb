/*
 * For every gesture, catches the first down in the Initial pass, before descendants see it, and
 * consumes it so handlers below find it consumed.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object LayerPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false also catches a down already consumed; only this down is
            // consumed, not later moves or the up.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            down.consume()
        }
    }
}
