package ru.garsario.garsario.ui.keyboard

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

/**
 * Убирает фокус и прячет клавиатуру, если тап был «пустым» —
 * не по интерактивному элементу и не прокруткой.
 *
 * Работает в пассе [PointerEventPass.Final]: обработчики ниже по дереву
 * уже отработали, поэтому потребление ими событий видно здесь.
 *
 * Жесты, которые модификатор игнорирует:
 *  - жест с уже потреблённым DOWN;
 *  - drag, переехавший touch slop;
 *  - отпускание, которое уже потреблено;
 *  - multi-touch — отслеживается только первый палец.
 */
fun Modifier.hideKeyboardOnEmptyTap(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val detector = remember(keyboard, focusManager) {
        PointerInputEventHandler {
            awaitEachGesture {
                // With requireUnconsumed = false a consumed DOWN is still returned, so the next
                // line can drop the gesture instead of waiting for a later press.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                if (down.isConsumed) return@awaitEachGesture

                var totalDrag = 0f
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Final)
                    // If the first pointer is no longer in the event, the gesture ends without
                    // hiding.
                    val change = ev.changes.firstOrNull { it.id == down.id }
                        ?: return@awaitEachGesture
                    // Movement is summed along the path, not measured from the start, so
                    // back-and-forth jitter also counts toward the slop.
                    totalDrag += change.positionChange().getDistance()
                    // Checked before the release test, so a release whose last move crosses the
                    // slop does not hide.
                    if (totalDrag > viewConfiguration.touchSlop) return@awaitEachGesture
                    if (!change.pressed) {
                        // A consumed release means something below, such as a button, already
                        // handled the tap.
                        if (!change.isConsumed) {
                            keyboard?.hide()
                            focusManager.clearFocus()
                        }
                        return@awaitEachGesture
                    }
                }
            }
        }
    }
    pointerInput(Unit, detector)
}
