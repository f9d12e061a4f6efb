package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/// Форма пузыря под bubblePath: Shape для clip/background в Compose.
internal data class BubbleShape(
    val mine: Boolean,
    val tail: Boolean,
    val radius: Dp = BUBBLE_RADIUS,
    val tailWidth: Dp = TAIL_WIDTH,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // радиус и ширина хвостика переводятся в px тем же Density, что и layout пузыря.
        val path = with(density) {
            // Besides the sizes converted to px, bubblePath also gets the raw density factor.
            bubblePath(
                size.width,
                size.height,
                radius.toPx(),
                tailWidth.toPx(),
                density.density,
                mine,
                tail,
            )
        }
        // The bubble with its tail is an arbitrary path, so it needs a generic outline.
        return Outline.Generic(path)
    }
}
