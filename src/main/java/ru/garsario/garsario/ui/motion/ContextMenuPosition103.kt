package ru.garsario.garsario.ui.motion

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Размещает попап под якорем, выровненным по его начальному краю; если снизу
 * не влезает — над якорем, а если и там нет места — клампит в пределах окна
 * с отступом [margin].
 *
 * [selected] — фиксированный прямоугольник якоря ([IntRect] в окне); если задан,
 * используется вместо [anchorBounds].
 */
internal class ContextMenuPosition103(
    private val selected: IntRect?,
    private val margin: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val anchor = selected ?: anchorBounds
        // Floored at 0 so a popup larger than the window still gets a range. For example, window
        // 100, popup 95 and margin 10 give -5, which becomes 0.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(0)
        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(0)
        // Capped at the max so coerceIn never gets min above max, which would throw.
        val minX = margin.coerceAtMost(maxX)
        val minY = margin.coerceAtMost(maxY)
        val centeredX = if (layoutDirection == LayoutDirection.Ltr) {
            anchor.left
        } else {
            // In RTL the popup's right edge lines up with the anchor's right edge.
            anchor.right - popupContentSize.width
        }
        var targetY = anchor.bottom + margin
        if (targetY > maxY) {
            // Не влезает снизу — над якорем, если и сверху не уместится —
            // клампим в пределы окна.
            val upY = anchor.top - margin - popupContentSize.height
            targetY = if (upY >= minY) upY else targetY.coerceAtMost(maxY)
        }
        val x = centeredX.coerceIn(minX, maxX)
        val y = targetY.coerceIn(minY, maxY)
        return IntOffset(x, y)
    }
}
