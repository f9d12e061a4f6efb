/*
 * Shows a crop editor in which the whole photo, rotated by the current quarter turns, is fitted
 * inside a margin and a crop window is drawn over it with dimming, a grid and corner handles. The
 * edited geometry lives in local state `geo`, which the drawing reads directly. The touch handler
 * reads `geo` through `latest`, so that a gesture started once always sees the newest crop.
 * `fullFit` is the shared mapping between screen pixels and crop fractions, used by both drawing
 * and hit testing. Rotate and Reset replace `geo`, Cancel drops it, and Done hands it to `onDone`.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RotateLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Crop editor: the full photo is fitted under the current rotation and a crop
 * window with draggable corner handles is drawn over it. Cancel discards the
 * changes; Done returns the edited geometry.
 */
@Composable
fun CropScreen(
    bitmap: Bitmap,
    edits: PhotoEdits,
    onDone: (EditGeometry) -> Unit,
    onCancel: () -> Unit,
) {
    // Geometry being edited; kept local so Cancel discards it and Done returns it.
    var geo by remember { mutableStateOf(edits.geometry) }
    val density = LocalDensity.current
    val pad = with(density) { 28.dp.toPx() }   // frame ↔ photo‑content margin
    val hitRadius = with(density) { 28.dp.toPx() } // touch slop around the crop handles
    var viewW = remember { mutableStateOf(0f) }
    var viewH = remember { mutableStateOf(0f) }
    // The latest crop is read from inside the stable pointerInput gesture.
    val latest = rememberUpdatedState(geo)

    /** Fitted rect of the FULL photo (the frame) under the given rotation. */
    fun fullFit(quarterTurns: Int): StageFit? = if (viewW.value <= 2 * pad || viewH.value <= 2 * pad) null else {
        // Only the rotation is applied; the crop is ignored so the whole photo stays
        // visible behind the crop window. The result is shifted by the margin.
        PhotoGeometry.fit(bitmap.width, bitmap.height, EditGeometry(quarterTurns = quarterTurns),
            viewW.value - 2 * pad, viewH.value - 2 * pad)
            .let { f -> StageFit(shift(f.matrix, pad), f.left + pad, f.top + pad, f.right + pad, f.bottom + pad, f.unit) }
    }

    // The photo area takes all height left by the toolbar through `weight(1f)`, so its measured
    // size, and with it the fit, shrinks by the toolbar height.
    Column(
        Modifier.fillMaxSize().background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Photo with the dimmed area outside the crop window, grid and handles.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .statusBarsPadding()
                .onSizeChanged { viewW.value = it.width.toFloat(); viewH.value = it.height.toFloat() }
                .pointerInput(bitmap) {
                    // Drags a crop handle; presses that miss every handle are ignored.
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // No fit exists until the measured view is larger than twice the margin on
                        // both axes, and in that case the press is ignored.
                        val fit = fullFit(latest.value.quarterTurns) ?: return@awaitEachGesture
                        val mw = fit.right - fit.left
                        val mh = fit.bottom - fit.top
                        // This turns the press into a fraction of the fitted frame. With fit.left
                        // = 28, mw = 400 and x = 128, tx comes out as 0.25, the same units that
                        // `crop` uses when drawn.
                        val tx = (down.position.x - fit.left) / mw
                        val ty = (down.position.y - fit.top) / mh
                        // The pixel slop is divided by each axis length so the touch area stays
                        // the same size in pixels on both axes even when the frame is not square.
                        val handle = PhotoGeometry.hitCropHandle(latest.value.crop, tx, ty, hitRadius / mw, hitRadius / mh)
                            ?: return@awaitEachGesture
                        // The press is consumed only once a handle is hit; presses that miss
                        // return earlier and stay unconsumed.
                        down.consume()
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the pointer that started the drag is followed. If it leaves the
                            // event, or is lifted on the next line, the drag ends.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            val pan = change.positionChange()
                            if (pan != Offset.Zero) {
                                // The pixel movement since the last event is converted to frame
                                // fractions and applied to the latest crop, so each step builds on
                                // the previous one.
                                val c = PhotoGeometry.dragCrop(latest.value.crop, handle, pan.x / mw, pan.y / mh)
                                geo = latest.value.copy(crop = c)
                            }
                            // Every change is consumed while a handle is held, including those
                            // from other fingers.
                            event.changes.forEach { it.consume() }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Reading `geo` here makes the canvas redraw on every drag, rotation or reset.
                val fit = fullFit(geo.quarterTurns) ?: return@Canvas
                // Photo with its edits, uncropped, under the current rotation.
                drawEdited(bitmap, edits.copy(geometry = EditGeometry(quarterTurns = geo.quarterTurns)), fit)

                val mw = fit.right - fit.left
                val mh = fit.bottom - fit.top
                val c = geo.crop
                // Crop edges are stored as fractions of the fitted frame. With fit.left = 28, mw =
                // 400 and c.left = 0.1, the left edge lands at 68 px.
                val l = fit.left + c.left * mw
                val t = fit.top + c.top * mh
                val r = fit.left + c.right * mw
                val b = fit.top + c.bottom * mh

                // Dim everything outside the crop window.
                val scrim = Color.Black.copy(alpha = 0.6f)
                // Four strips cover the area outside the window: full-width bands above and below,
                // then side pieces limited to the window height, so no area is dimmed twice.
                drawRect(scrim, Offset(fit.left, fit.top), Size(mw, t - fit.top))
                drawRect(scrim, Offset(fit.left, b), Size(mw, fit.bottom - b))
                drawRect(scrim, Offset(fit.left, t), Size(l - fit.left, b - t))
                drawRect(scrim, Offset(r, t), Size(fit.right - r, b - t))

                // 3x3 grid inside the window (lighter).
                val gridColor = Color.White.copy(alpha = 0.45f)
                // For i = 1 and 2 the lines fall at one and two thirds of the window. With l = 100
                // and r = 400 they are at x = 200 and x = 300.
                for (i in 1..2) {
                    val x = l + (r - l) * i / 3f
                    val y = t + (b - t) * i / 3f
                    drawLine(gridColor, Offset(x, t), Offset(x, b), strokeWidth = 1.dp.toPx())
                    drawLine(gridColor, Offset(l, y), Offset(r, y), strokeWidth = 1.dp.toPx())
                }
                // Window border.
                drawRect(
                    Color.White, Offset(l, t), Size(r - l, b - t),
                    style = Stroke(width = 2.dp.toPx()),
                )
                // Corner handles (bold L's).
                val arm = 22.dp.toPx()
                val sw = 5.dp.toPx()
                // Each corner carries its position plus signs that point its two arms back into
                // the window, for example +x and +y at the top-left corner.
                for ((cx, cy, dx, dy) in listOf(
                    Corner(l, t, 1f, 1f), Corner(r, t, -1f, 1f),
                    Corner(l, b, 1f, -1f), Corner(r, b, -1f, -1f),
                )) {
                    drawLine(Color.White, Offset(cx, cy), Offset(cx + dx * arm, cy), strokeWidth = sw, cap = StrokeCap.Round)
                    drawLine(Color.White, Offset(cx, cy), Offset(cx, cy + dy * arm), strokeWidth = sw, cap = StrokeCap.Round)
                }
            }
        }

        // Bottom toolbar.
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only calls `onCancel`, so the local `geo` is thrown away.
            TextButton(onClick = onCancel, modifier = Modifier.heightIn(min = 48.dp)) { Text("Отмена", color = Color.White) }
            // Rotation replaces `geo` with the result of `rotateCcw`, and the frame refits at the
            // next draw.
            IconButton(onClick = { geo = PhotoGeometry.rotateCcw(geo) }, colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White.copy(alpha = 0.15f), contentColor = Color.White)) {
                Icon(Icons.Outlined.RotateLeft, contentDescription = "Повернуть на 90°")
            }
            // Reset goes back to a default `EditGeometry` and is disabled when `geo` already
            // reports identity.
            TextButton(
                onClick = { geo = EditGeometry() },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !geo.isIdentity,
            ) {
                Text("Сбросить", color = if (!geo.isIdentity) Color.White else Color.White.copy(alpha = 0.4f))
            }
            // Done passes the local geometry out; the caller's `edits` are never changed here.
            Button(onClick = { onDone(geo) }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Готово") }
        }
    }
}

/** Moves a 2x3 affine matrix by [d] along both axes. */
private fun shift(m: FloatArray, d: Float): FloatArray =
    floatArrayOf(m[0], m[1], m[2] + d, m[3], m[4], m[5] + d)
