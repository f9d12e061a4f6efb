/*
 * Runs hideNow on each tap found by detectTapGestures. The lambda is read from State at tap time,
 * so updates apply without restarting detection.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class HideOnTapHandlerSecond(
    private val hideNow: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { hideNow.value() })
    }
}
