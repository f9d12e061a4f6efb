package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Жест «плавающей кнопки как у iPhone» без отдельной перетаскиваемой иконки:
 * — короткий тап → [currentOpen] (обычный полный экран вызова);
 * — тап-и-ПЕРЕТАЩИТЬ → свободно двигает ВЕСЬ кружок в любую точку экрана
 *   (доли [fx]/[fy]) и прилипает к ближайшему краю;
 * — тап-и-удержание (без перетаскивания) → радиальное веерное меню кнопок
 *   под пальцем.
 */
internal suspend fun AwaitPointerEventScope.awaitFloatingCallGesture(
  haptic: HapticFeedback,
  keyboard: SoftwareKeyboardController?,
  rx: Float,
  ry: Float,
  fx: MutableFloatState,
  fy: MutableFloatState,
  currentOpen: State<() -> Unit>,
  expanded: MutableState<Boolean>,
  half: Float,
  currentC: State<Offset>,
  currentCenters: State<List<Offset>>,
  shots: MutableState<Boolean>,
  currentEnabled: State<List<Boolean>>,
  hover: MutableIntState,
  currentInvoke: State<(Int) -> Unit>,
) {
  val down = awaitFirstDown(requireUnconsumed = false)
  var overSlop = Offset.Zero

  // вспомогательная: смещение в пикселях → доли экрана, в границах [0, 1]
  fun moveBy(offset: Offset) {
    // Pixels become a screen fraction. With rx = 1000, a 50 px move adds 0.05. A zero range is
    // skipped to avoid dividing by it.
    if (rx > 0f) fx.floatValue = (fx.floatValue + offset.x / rx).coerceIn(0f, 1f)
    if (ry > 0f) fy.floatValue = (fy.floatValue + offset.y / ry).coerceIn(0f, 1f)
  }

  // 1) Палец сдвинулся за порог до таймаута долгого нажатия → обычный drag,
  //    непрерывное перемещение. Прилипание к краю — в момент отпускания.
  val moved = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
    // Null here means either the long-press timeout passed or the pointer lifted or was cancelled
    // before slop, so the code below tells these apart.
    awaitTouchSlopOrCancellation(down.id) { change, over ->
      overSlop = over
      change.consume()
    } // «стал двигать»
  }
  if (moved != null) {
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // The slop distance is applied first so the circle does not trail the finger by the slop.
    moveBy(overSlop)
    var last = moved.position
    drag(moved.id) { change ->
      moveBy(change.position - last)
      last = change.position
      change.consume()
    }
    // отпустил: прилипаем к ближайшему краю
    fx.floatValue = if (fx.floatValue < 0.5f) 0f else 1f
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    return
  }
  // 2) Долгое УДЕРЖАНИЕ без движения → радиальное меню под текущим пальцем.
  val alive = currentEvent.changes.firstOrNull { it.id == down.id }
  if (alive == null || !alive.pressed) {
    // Палец не двигал до таймаута и отпустил → обычный короткий тап,
    // полный экран вызова.
    if (alive != null && alive.isConsumed.not() && alive.changedToUpIgnoreConsumed()) {
      currentOpen.value()
    }
    return
  }
  // Долгое удержание БЕЗ движения → радиальное меню. Прячем клавиатуру,
  // активируем expanded.
  alive.consume()
  keyboard?.hide()
  expanded.value = true
  haptic.performHapticFeedback(HapticFeedbackType.LongPress)
  val invoked = drag(alive.id) { change ->
    change.consume()
    // This puts the pointer in the same space as the button centers.
    val p = currentC.value - Offset(half, half) + change.position
    // ближайшая доступная кнопка в пределах радиуса привязки
    val idx = currentCenters.value.indices
      .filter { (it < 5 || shots.value) && currentEnabled.value[it] }
      .minByOrNull { (currentCenters.value[it] - p).getDistance() }
      .takeIf { idx -> idx != null && (currentCenters.value[idx] - p).getDistance() <= half * 1.15f }
      ?: -1
    // Feedback fires only when the hovered button changes, including leaving all of them (-1).
    if (idx != hover.intValue) { hover.intValue = idx; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
  }
  // Поглощаем все текущие изменения указателей.
  currentEvent.changes.forEach { change -> change.consume() }
  haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
  // drag returns false on cancellation, so no button is invoked. Hover is always reset.
  if (invoked && hover.intValue >= 0) currentInvoke.value(hover.intValue)
  hover.intValue = -1
}
