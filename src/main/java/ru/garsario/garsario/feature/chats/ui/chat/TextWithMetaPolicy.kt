/*
 * Lays out a text child and a meta child, the first and second measurables, so that the meta sits
 * at the right edge of the result. metaPlacement decides the size and the meta's vertical offset
 * from the last text line's right edge and direction. lastLayout[0] holds a TextLayoutResult that
 * is written outside this policy. When it is null, the full text width stands in for the last line
 * and direction counts as left-to-right.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class TextWithMetaPolicy(
    private val lastLayout: Array<TextLayoutResult?>,
    private val gap: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Zero minimums let both children take their natural size; the parent's minimum width is
        // applied only to the final width.
        val free = constraints.copy(minWidth = 0, minHeight = 0)
        val text = measurables[0].measure(free)
        // The meta is limited only by the same max width, with no height bound.
        val meta = measurables[1].measure(Constraints(maxWidth = free.maxWidth))

        val layout = lastLayout[0]
        // The lineCount guard and maxOf clamp keep the index at 0 or above; for example, a 5-char
        // text reads the direction at index 4.
        val rtl = layout != null && layout.lineCount > 0 &&
            layout.getParagraphDirection(maxOf(0, layout.layoutInput.text.length - 1)) == ResolvedTextDirection.Rtl
        val p = metaPlacement(
            textWidth = text.width,
            textHeight = text.height,
            lastLineRight = layout?.let(::lastLineRight) ?: text.width,
            lastLineRtl = rtl,
            metaWidth = meta.width,
            metaHeight = meta.height,
            maxWidth = free.maxWidth,
            gap = gap.roundToPx(),
            drop = 3.dp.roundToPx(),
        )
        // The meta is placed against this coerced width, so it stays flush right even when the
        // minimum width widens the box.
        val width = p.width.coerceIn(constraints.minWidth, constraints.maxWidth)
        return layout(width, p.height) {
            text.place(0, 0)
            meta.place(width - meta.width, p.metaY)
        }
    }

    /**
     * The widest case puts the meta beside the text, with the gap between them.
     */
    override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        measurables[0].maxIntrinsicWidth(height) + gap.roundToPx() + measurables[1].maxIntrinsicWidth(height)
    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        maxOf(measurables[0].minIntrinsicWidth(height), measurables[1].minIntrinsicWidth(height))
    /**
     * Height intrinsics assume the meta is stacked under the text.
     */
    override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        measurables[0].minIntrinsicHeight(width) + measurables[1].minIntrinsicHeight(width)
    override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int =
        measurables[0].maxIntrinsicHeight(width) + measurables[1].maxIntrinsicHeight(width)
}
