/*
 * Renders an edited photo with its overlays and turns touches into edits, stage navigation and
 * callbacks. PhotoStage writes the stage size into StageState, then one pointerInput loop sends
 * each gesture down a single branch. In Draw mode it builds a stroke in source coordinates, shows
 * it through `live` and commits it with onEdits. In View mode a touched sticker is dragged,
 * pinched and rotated, with a trash drop to delete it; any other touch goes to applyZoom or to
 * swipe and tap detection. drawEdited paints the result through PhotoBaker with the same StageFit
 * mapping, and hitSticker picks which sticker a touch grabs.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The edited photo on the stage with the full gesture layer.
 *
 * Interaction precedence — a touch belongs to exactly one mode:
 *  1. **Locked**: ALL gestures are ignored.
 *  2. **Draw**:   the first pointer's drag paints a stroke.
 *  3. **View**:   drag/pinch/rotate a touched sticker; any other drag pans and
 *                 zooms when zoomed in or with two fingers, else a vertical
 *                 swipe reports up/down; a still tap calls [onTap], a still
 *                 tap on a non-emoji sticker reopens it for editing.
 *
 * While a sticker is moving, a trash hint appears at the bottom — dropping it
 * there deletes.
 */
@Composable
internal fun PhotoStage(
    bitmap: Bitmap,
    edits: PhotoEdits,
    stage: StageState,
    mode: StageMode,
    brush: BrushStyle,
    hiddenId: Long?,
    onEdits: ((PhotoEdits) -> PhotoEdits) -> Unit,
    onTap: () -> Unit,
    onSwipeUp: () -> Unit,
    onSwipeDown: () -> Unit,
    onEditText: (StickerOverlay) -> Unit,
    onStickerDrag: (dragging: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The gesture coroutine restarts only when mode or bitmap changes, so it reads edits, brush
    // and callbacks through rememberUpdatedState to always see the latest values instead of the
    // ones captured at its start.
    val currentEdits by rememberUpdatedState(edits)
    val currentBrush by rememberUpdatedState(brush)
    // The callbacks are bundled so a recomposition with new lambdas never leaves the running
    // gesture loop calling stale ones.
    val callbacks by rememberUpdatedState(
        StageCallbacks(onEdits, onTap, onSwipeUp, onSwipeDown, onEditText, onStickerDrag),
    )
    // The stroke being drawn right now: shown by the canvas while the finger is down, null
    // otherwise.
    var live by remember { mutableStateOf<StrokeOverlay?>(null) }
    // Shows the trash hint while true; set and cleared by the sticker branch of the gesture loop.
    var dragging by remember { mutableStateOf(false) }
    // Turns the hint red, and its value at release decides whether the sticker is deleted.
    var overTrash by remember { mutableStateOf(false) }

    // Sticker grab slop, measured from the sticker's edge.
    val grabPx = with(density) { 16.dp.toPx() }
    // Trash hit zone: centered on the trash hint, 110 dp above the
    // navigation bar, with a 56 dp radius.
    val navInsetPx = WindowInsets.navigationBars.getBottom(density).toFloat()
    // Example: a 48 px navigation bar at density 2 puts the trash center 48 + 220 = 268 px above
    // the stage bottom.
    val trashFromBottomPx = navInsetPx + with(density) { 110.dp.toPx() }
    val trashRadiusPx = with(density) { 56.dp.toPx() }
    // A drag that is not navigating must travel this far vertically before it counts as a swipe.
    val swipeSlopPx = with(density) { 72.dp.toPx() }

    // onSizeChanged keeps stage.width and stage.height current; the trash position and applyZoom's
    // centering both read them.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { stage.width = it.width.toFloat(); stage.height = it.height.toFloat() }
            .pointerInput(mode, bitmap) {
                // Read once per start of the input block, which is keyed on the bitmap, so they
                // match the bitmap in use.
                val sourceW = bitmap.width
                val sourceH = bitmap.height
                awaitEachGesture {
                    // requireUnconsumed = false lets a down already consumed by another handler
                    // still start a gesture here.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // The fit is computed once per gesture; when stage.fit returns null the
                    // gesture is dropped.
                    val fit = stage.fit(bitmap, currentEdits.geometry)
                        ?: return@awaitEachGesture

                    // Precedence 1 — no gestures while locked.
                    if (mode == StageMode.Locked) return@awaitEachGesture

                    // Draw mode owns the whole gesture; the down point alone already makes a
                    // one-point stroke.
                    if (mode == StageMode.Draw) {
                        val points = mutableListOf(
                            fit.toSource(down.position.x, down.position.y, sourceW, sourceH),
                        )
                        // Width is converted from dp to view px, then divided by fit.unit into
                        // source units, e.g. 4 dp at density 3 with unit 0.5 gives 12 / 0.5 = 24.
                        var stroke = StrokeOverlay(
                            id = System.nanoTime(),
                            points = points.toList(),
                            color = currentBrush.color,
                            width =
                                (currentBrush.widthDp * density.density) / fit.unit,
                        )
                        live = stroke
                        // Consuming the down claims the touch for drawing.
                        down.consume()
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only the first pointer paints; other fingers are ignored, and the
                            // stroke ends when that pointer lifts or leaves the event.
                            val change = event.changes.firstOrNull { it.id == down.id }
                            if (change == null || !change.pressed) break
                            if (change.positionChanged()) {
                                points += fit.toSource(
                                    change.position.x, change.position.y, sourceW, sourceH,
                                )
                                // A fresh list snapshot makes each `live` value a distinct object,
                                // so every move triggers a redraw.
                                stroke = stroke.copy(points = points.toList())
                                live = stroke
                                change.consume()
                            }
                        }
                        // `live` is cleared before the commit, so the finished stroke is then
                        // drawn only from edits.overlays.
                        live = null
                        callbacks.onEdits { e -> e.copy(overlays = e.overlays + stroke.copy(points = points.toList())) }
                        return@awaitEachGesture
                    }

                    // View mode — a sticker under the touch owns the gesture.
                    val sticker = hitSticker(
                        currentEdits.overlays, fit, down.position, sourceW, sourceH,
                        currentEdits.geometry, grabPx,
                    )
                    // A grabbed sticker takes the whole gesture; any number of fingers can move,
                    // scale and rotate it.
                    if (sticker != null) {
                        dragging = true
                        callbacks.onStickerDrag(true)
                        var moved = 0f
                        var current: StickerOverlay = sticker
                        while (true) {
                            val event = awaitPointerEvent()
                            // The sticker gesture lasts until no pointer is pressed, not only the
                            // first one.
                            if (event.changes.none { it.pressed }) break
                            val pan = event.calculatePan()
                            val zoom = event.calculateZoom()
                            val rotation = event.calculateRotation()
                            // Total pan distance, compared with touchSlop at release to tell a
                            // still tap from a drag.
                            moved += pan.getDistance()
                            if (pan != Offset.Zero || zoom != 1f || rotation != 0f) {
                                // The pan is added in view pixels and mapped back to source, so
                                // the sticker follows the finger at any zoom.
                                val (centerX, centerY) = fit.toView(current.center, sourceW, sourceH)
                                // The size is clamped by PhotoGeometry.clampStickerSize, and the
                                // rotation accumulates in degrees from each event.
                                val updated = current.copy(
                                    center = fit.toSource(
                                        centerX + pan.x, centerY + pan.y, sourceW, sourceH,
                                    ),
                                    size = PhotoGeometry.clampStickerSize(current.size * zoom),
                                    rotation = current.rotation + rotation,
                                )
                                // Each event builds on the last update, not on the sticker as
                                // first grabbed.
                                current = updated
                                // The edited sticker replaces the entry with the same id; every
                                // other overlay is kept unchanged.
                                callbacks.onEdits { e ->
                                    e.copy(overlays = e.overlays.map {
                                        if (it.id == updated.id) updated else it
                                    })
                                }
                            }
                            // When no pointer is pressed the centroid is Offset.Unspecified, and
                            // overTrash keeps its last value.
                            val centroid = event.calculateCentroid(useCurrent = true)
                            if (centroid != Offset.Unspecified) {
                                // Over the trash while the fingers' centroid is
                                // within the hit radius of the hint's center.
                                val tx = stage.width / 2f
                                val ty = stage.height - trashFromBottomPx
                                // Example: a 1080×2400 stage with trashFromBottomPx 400 has its
                                // trash center at (540, 2000); a centroid at (560, 1950) is about
                                // 54 px away, inside a 168 px radius.
                                overTrash = hypot(
                                    (centroid.x - tx).toDouble(),
                                    (centroid.y - ty).toDouble(),
                                ).toFloat() < trashRadiusPx
                            }
                            event.changes.forEach { it.consume() }
                        }
                        // The value is copied before the reset below, because it decides the
                        // deletion.
                        val deleteTarget = overTrash
                        dragging = false
                        overTrash = false
                        callbacks.onStickerDrag(false)
                        // Dropping on the trash wins over the tap check, so a sticker tapped on
                        // the trash is deleted, not reopened.
                        if (deleteTarget) {
                            callbacks.onEdits { e ->
                                e.copy(overlays = e.overlays.filterNot { it.id == sticker.id })
                            }
                        } else if (moved < viewConfiguration.touchSlop && !sticker.emoji) {
                            // A still tap on a non-emoji sticker reopens editing.
                            callbacks.onEditText(current)
                        }
                        return@awaitEachGesture
                    }

                    // Precedence 3 — pan/zoom when zoomed in OR a second finger
                    // lands; swipe otherwise; a single tap calls onTap.
                    var sawSecondFinger = false
                    // Pan is summed in both branches, so panning while zoomed also rules out a
                    // tap.
                    var swipeAcc = Offset.Zero
                    var swiped = false
                    while (true) {
                        val event = awaitPointerEvent()
                        val down2 = event.changes.filter { it.pressed }
                        if (down2.isEmpty()) break
                        // Once a second finger lands, the gesture keeps navigating and can no
                        // longer become a tap, even after that finger lifts.
                        if (down2.size > 1) sawSecondFinger = true
                        val zoomChange = event.calculateZoom()
                        val pan = event.calculatePan()
                        // A single finger pans only when the stage is zoomed in; at 1x it can only
                        // swipe.
                        val navigate = sawSecondFinger || stage.zoom > 1f
                        if (navigate) {
                            val centroid = event.calculateCentroid(useCurrent = true)
                            applyZoom(stage, zoomChange, pan, centroid)
                            swipeAcc += pan
                            event.changes.forEach { it.consume() }
                        } else if (!swiped) {
                            swipeAcc += pan
                            // Example at density 2 (slop 144 px): a total of (30, −200) passes
                            // both tests, since 200 > 144 and 200 > 45, and reports a swipe up.
                            if (abs(swipeAcc.y) > swipeSlopPx &&
                                abs(swipeAcc.y) > abs(swipeAcc.x) * 1.5f
                            ) {
                                if (swipeAcc.y < 0) callbacks.onSwipeUp() else callbacks.onSwipeDown()
                                // At most one swipe is reported per gesture; later movement is
                                // ignored.
                                swiped = true
                            }
                        }
                    }
                    // A tap needs one finger, no swipe and total pan under touchSlop; at zoom
                    // above 1 a small single-finger move can still be a tap.
                    if (!sawSecondFinger && !swiped && swipeAcc.getDistance() < viewConfiguration.touchSlop) {
                        callbacks.onTap()
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The fit is rebuilt on each draw from the current zoom and pan, so the image follows
        // applyZoom's state changes.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val fit = PhotoGeometry.fit(
                bitmap.width, bitmap.height, edits.geometry,
                size.width, size.height, stage.zoom, stage.panX, stage.panY,
            )
            drawEdited(bitmap, edits, fit, live, hiddenId)
        }
        // 78 dp of bottom padding plus half of the 64 dp circle puts the hint's center 110 dp
        // above the navigation bar, the same point trashFromBottomPx uses for the hit test.
        if (dragging) {
            // Trash target, shown only while a sticker moves.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 110.dp - 32.dp)
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(
                        if (overTrash) Color(0xFFD32F2F) else Color.Black.copy(alpha = 0.55f),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = XionIcons.deleteOutline,
                    contentDescription = "Отпустите здесь, чтобы удалить",
                    tint = Color.White,
                )
            }
            Text(
                "Отпустите здесь, чтобы удалить",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp),
                color = Color.White,
            )
        }
    }
}

/** Draws the photo and its overlays, skipping the overlay with [hiddenId]. */
fun DrawScope.drawEdited(
    bitmap: Bitmap,
    edits: PhotoEdits,
    fit: StageFit,
    live: StrokeOverlay? = null,
    hiddenId: Long? = null,
    clip: Boolean = true,
) {
    val canvas = drawContext.canvas.nativeCanvas
    // save and restore wrap the clip so it does not leak into later drawing on the same canvas.
    canvas.save()
    if (clip) {
        // Clipping to the fit bounds keeps overlays inside the photo; callers pass clip = false to
        // draw past it.
        canvas.clipRect(fit.left, fit.top, fit.right, fit.bottom)
    }
    // The photo is drawn first so every overlay lands on top of it.
    PhotoBaker.drawPhoto(canvas, bitmap, fit.matrix, edits.filter)
    var overlays = edits.overlays
    // Removing the overlay with hiddenId keeps it off the canvas while it is shown elsewhere.
    if (hiddenId != null) {
        overlays = overlays.filter { it.id != hiddenId }
    }
    // The live stroke goes in with the committed overlays, so a stroke in progress shows while the
    // finger is down.
    PhotoBaker.drawOverlays(
        canvas, overlays, fit.matrix, bitmap.width, bitmap.height,
        edits.geometry.quarterTurns, live,
    )
    canvas.restore()
}

/** Pinch + pan with the zoom kept within 1..5x; reaching 1x resets the stage. */
private fun applyZoom(stage: StageState, zoomChange: Float, pan: Offset, centroid: Offset) {
    // Example: zoom 2 with a pinch factor of 0.4 gives 0.8, which is clamped to 1 and resets the
    // stage.
    val newZoom = (stage.zoom * zoomChange).coerceIn(1f, 5f)
    if (newZoom <= 1f) {
        stage.reset()
        return
    }
    // The factor uses the old zoom, which is why stage.zoom is written last.
    val factor = newZoom / stage.zoom
    // Zoom anchored at the fingers' centroid: keep that source point under it.
    val cx = if (centroid == Offset.Unspecified) stage.width / 2f else centroid.x
    val cy = if (centroid == Offset.Unspecified) stage.height / 2f else centroid.y
    val dx = cx - stage.width / 2f
    val dy = cy - stage.height / 2f
    // The content point under the centroid stays put. Example: width 1000, centroid x 700 gives dx
    // 200; with panX 0 and zoom 1→2, panX becomes 200 − 200·2 = −200, and the finger pan is then
    // added.
    stage.panX = dx - (dx - stage.panX) * factor + pan.x
    stage.panY = dy - (dy - stage.panY) * factor + pan.y
    stage.zoom = newZoom
}

/** The topmost sticker whose rotated bounds, widened by [grabPx], contain [at], else null. */
private fun hitSticker(
    overlays: List<Overlay>,
    fit: StageFit,
    at: Offset,
    sourceW: Int,
    sourceH: Int,
    geometry: EditGeometry,
    grabPx: Float,
): StickerOverlay? {
    // Later overlays are drawn on top, so they are checked first and the topmost hit wins.
    for (overlay in overlays.asReversed()) {
        if (overlay !is StickerOverlay) continue
        val (centerX, centerY) = fit.toView(overlay.center, sourceW, sourceH)
        // The half size is derived from the sticker size scaled into view pixels by fit.unit.
        val (halfWidth, halfHeight) = PhotoBaker.stickerHalfSize(overlay, overlay.size * fit.unit)
        // Screen rotation = overlay rotation + the quarter-turn rotation;
        // negated for the inverse mapping.
        val angle = -(overlay.rotation +
            PhotoGeometry.turns(geometry.quarterTurns) * 90f)
        val rad = Math.toRadians(angle.toDouble())
        val dx = at.x - centerX
        val dy = at.y - centerY
        // Rotating the touch by the negated angle puts it in the sticker's unrotated frame.
        // Example: a total of 90° gives angle −90, and a touch 10 px right of center maps to (0,
        // −10).
        val localX = (dx * cos(rad) - dy * sin(rad)).toFloat()
        val localY = (dx * sin(rad) + dy * cos(rad)).toFloat()
        // The slop widens every side, so touches just outside a small sticker still grab it.
        if (abs(localX) <= halfWidth + grabPx && abs(localY) <= halfHeight + grabPx) {
            return overlay
        }
    }
    return null
}
