/*
 * Calls the current hideNow lambda on every tap. Reading it through State means a replaced lambda
 * is used without restarting tap detection.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class HideOnTapHandler(
    private val hideNow: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { hideNow.value() })
    }
}
