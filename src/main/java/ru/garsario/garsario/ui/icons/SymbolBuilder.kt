/*
 * Builds a 24 dp icon from SVG-style path strings in a 960×960 viewport, each filled black. The
 * group shifts all paths down by 960, so y values from -960 to 0 land inside the viewport.
 */
package ru.garsario.garsario.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.unit.dp

fun symbol(name: String, vararg pathData: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 960f, 960f).apply {
        group(translationY = 960f) {
            pathData.forEach { d ->
                addPath(addPathNodes(d), fill = SolidColor(Color.Black))
            }
        }
    }.build()
