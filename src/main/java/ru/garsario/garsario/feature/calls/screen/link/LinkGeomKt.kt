package ru.garsario.garsario.feature.calls.screen.link

import androidx.compose.ui.graphics.Color
import kotlin.ranges.coerceIn

/** Цвет оценки канала. */
fun LinkGrade.color(): Color = when (this) {
    LinkGrade.Good -> LinkColors.Good
    LinkGrade.Weak -> LinkColors.Weak
    LinkGrade.Broken -> LinkColors.Broken
    LinkGrade.Unknown -> LinkColors.Unknown
    LinkGrade.Ringing -> LinkColors.Ringing
}

/** Ширина ноды: под число нод и доступную ширину сцены, в пределах 40..74. */
fun diagramNodeWidth(total: Float, nodes: Int): Float =
    ((total - (nodes - 1) * 30f) / nodes).coerceIn(40f, 74f)

/** Верх линии относительно круга ноды, в пределах 0..40. */
fun diagramLineTop(nodeWidth: Float): Float =
    (diagramCircleOf(nodeWidth) / 2f - 12f).coerceIn(0f, 40f)

/** Диаметр круга-аватара: ширина ноды − 4, не больше 52. */
fun diagramCircleOf(width: Float): Float =
    if (width < 56f) (width - 4f) else 52f
