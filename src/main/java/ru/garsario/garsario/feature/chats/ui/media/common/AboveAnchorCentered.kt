/*
 * Positions a Compose popup centred horizontally in the window and just above its anchor, leaving
 * marginPx between the popup's bottom edge and the anchor's top.
 */
package ru.garsario.garsario.feature.chats.ui.media.common

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Содержимое поповера по центру по горизонтали и над anchor.
internal class AboveAnchorCentered(private val marginPx: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = ((windowSize.width - popupContentSize.width) / 2).coerceAtLeast(0)
        // With anchor top 500, popup height 120 and margin 8, y is 372; both coordinates are
        // clamped at 0, so a popup too tall or wide sticks to the window's top-left edge, and
        // layoutDirection is ignored.
        val y = (anchorBounds.top - popupContentSize.height - marginPx).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
