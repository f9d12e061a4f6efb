/*
 * Watches the first down of every gesture in the Initial pass, so it runs before child elements
 * handle the touch. Because requireUnconsumed is false, a down that was already consumed still
 * counts. Callbacks are read through State when the touch happens, so the latest lambdas run
 * without restarting the gesture loop.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ChromeTouchHandler(
    private val chromeOverride: Boolean?,
    private val shown: MutableState<Boolean>,
    private val endBarBounds: MutableState<Rect>,
    private val reveal: State<() -> Int>,
    private val onTouch: State<() -> Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // A touch is consumed, and reveal runs, only when shown is false, chromeOverride is
            // null and the touch lies outside endBarBounds. Any other touch passes on to children
            // and calls onTouch.
            if (!shown.value && chromeOverride == null && down.position !in endBarBounds.value) {
                down.consume()
                reveal.value()
            } else {
                onTouch.value()
            }
        }
    }
}
