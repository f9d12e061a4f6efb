/*
 * Draws a family tree as one pannable, zoomable layer. TreeLayout.compute turns the tree into node
 * positions and edge lists in dp. TreeEdges then paints parent paths and dashed spouse lines on a
 * Canvas, and a PersonNode is placed at each node's position on top of it. The outer Box's gesture
 * detector writes the shared scale and offset state, and the inner Box's graphicsLayer reads that
 * state, so edges and nodes always move together. The layout is recomputed only when the tree or
 * the font-driven node scale changes.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.feature.tree.formal.data.FamilyTree
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.feature.tree.formal.layout.TreeGeometry
import ru.garsario.garsario.feature.tree.formal.layout.TreeLayout
import ru.garsario.garsario.feature.tree.formal.layout.TreeMetrics

// Размер узла растёт вместе с системным размером шрифта (fontScale), но не меньше базового,
// чтобы подпись помещалась в узел.
private const val NODE_BASE_SCALE = 1.15f

/**
 * Font scales below 1 are treated as 1. For example, fontScale 0.85 gives 1.15, while fontScale
 * 1.3 gives 1.15 × 1.3 = 1.495.
 */
internal fun nodeScale(fontScale: Float): Float = NODE_BASE_SCALE * fontScale.coerceAtLeast(1f)

/**
 * Граф дерева в одном масштабируемом и перемещаемом куске: весь холст разом
 * трансформируется, поэтому ветви всегда сходятся к узлам. Широкое дерево можно отодвинуть и
 * приблизить. Перетаскивание ограничено по каждой оси ([TreeGeometry.clampAxis]). Все размеры в
 * `.dp`.
 */
@Composable
fun TreeCanvas(
    tree: FamilyTree,
    onTapPerson: (TreePerson) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val nodeScale = nodeScale(density.fontScale)
    // The metrics are scaled by the same factor that PersonNode receives, so node boxes, spacing
    // and labels grow together.
    val layout = remember(tree, nodeScale) { TreeLayout.compute(tree, TreeMetrics().scaled(nodeScale.toDouble())) }
    val colors = MaterialTheme.colorScheme
    val parentLine = colors.primary.copy(alpha = 0.55f)
    val spouseLine = colors.secondary.copy(alpha = 0.8f)

    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // This state is written by onSizeChanged and read inside the gesture lambda. It stays zero
    // until the first layout pass.
    val viewportPx = remember { mutableStateOf(IntSize.Zero) }
    // These values are the unscaled content size in pixels, because clampAxis works on pixel
    // offsets. For example, 100 dp at density 2 gives 200 px.
    val contentWidth = with(density) { layout.canvasWidth.dp.toPx() }
    val contentHeight = with(density) { layout.canvasHeight.dp.toPx() }
    // Запас сверх экрана, на который можно утащить дерево при перетаскивании.
    val markPx = with(density) { 300.dp.toPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { viewportPx.value = it }
            .pointerInput(contentWidth, contentHeight, markPx) {
                // The keys restart this gesture coroutine when the content size or margin changes,
                // so clamping never uses stale sizes. The viewport size is read through state
                // instead.
                detectTransformGestures { centroid, pan, gestureZoom, _ ->
                    val newScale = (scale.floatValue * gestureZoom).coerceIn(0.3f, 2.5f)
                    // This keeps the content point under the centroid fixed while zooming. For
                    // example, with offset 0, scale 1, centroid x 100 and zoom 2, the new x offset
                    // is 100 − 100·2 = −100. Content x 100 then maps to 100·2 − 100 = 100. The old
                    // scale must still be stored here, which is why scale is written last.
                    var newOffset = centroid - (centroid - offset.value) * (newScale / scale.floatValue) + pan
                    // Смещение ограничивается по каждой оси отдельно.
                    val viewport = viewportPx.value
                    newOffset = newOffset.copy(
                        x = TreeGeometry.clampAxis(newOffset.x, viewport.width.toFloat(), contentWidth, markPx, newScale),
                        y = TreeGeometry.clampAxis(newOffset.y, viewport.height.toFloat(), contentHeight, markPx, newScale),
                    )
                    offset.value = newOffset
                    scale.floatValue = newScale
                }
            },
    ) {
        Box(
            modifier = Modifier
                // wrapContentSize без ограничения даёт холсту полный размер дерева,
                // даже если он больше экрана.
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(layout.canvasWidth.dp, layout.canvasHeight.dp)
                .graphicsLayer {
                    // A top-left origin makes the rendering match the gesture math: screen =
                    // content × scale + offset.
                    transformOrigin = TransformOrigin(0f, 0f)
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
    ) {
        // Edges are composed before the nodes, so the nodes are drawn over the line ends.
        TreeEdges(layout, parentLine, spouseLine, Modifier.fillMaxSize())
        // Размер узла берём из метрик раскладки.
        val metrics = layout.metrics
        val nodeW = metrics.nodeW.dp
        val nodeH = metrics.nodeH.dp
        // Node x and y are top-left corners in dp, in the same coordinate space as the edge
        // points.
        for (node in layout.nodes.values) {
            PersonNode(
                person = node.person,
                scale = nodeScale,
                onTap = { onTapPerson(node.person) },
                modifier = Modifier
                    .offset(node.x.dp, node.y.dp)
                    .size(nodeW, nodeH),
            )
        }
        }
    }
}

@Composable
private fun TreeEdges(
    layout: TreeLayout,
    parentLine: Color,
    spouseLine: Color,
    modifier: Modifier,
) {
    Canvas(modifier = modifier) {
        val parentStroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
        for (edge in layout.parentEdges) {
            // Edges that parentPath cannot resolve return null and are skipped.
            val points = TreeGeometry.parentPath(layout, edge.fromId, edge.toId) ?: continue
            val path = Path().apply {
                // Path points come in dp and are converted to pixels here. The first point starts
                // the path, and each later point adds a straight segment.
                moveTo(points.first().x.dp.toPx(), points.first().y.dp.toPx())
                points.drop(1).forEach { lineTo(it.x.dp.toPx(), it.y.dp.toPx()) }
            }
            drawPath(path, parentLine, style = parentStroke)
        }

        // The spouse stroke is slightly thicker than the parent stroke, so that its short dashes
        // stay visible.
        val spouseStroke = 2.5.dp.toPx()
        for (edge in layout.spouseEdges) {
            val (start, end) = TreeGeometry.spouseLine(layout, edge.fromId, edge.toId) ?: continue
            // Each pair from dashes is one visible dash, drawn as a separate line. The gaps are
            // simply the space between pairs.
            for ((from, to) in TreeGeometry.dashes(start, end)) {
                drawLine(
                    color = spouseLine,
                    start = Offset(from.x.dp.toPx(), from.y.dp.toPx()),
                    end = Offset(to.x.dp.toPx(), to.y.dp.toPx()),
                    strokeWidth = spouseStroke,
                )
            }
        }
    }
}
