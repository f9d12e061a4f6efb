/*
 * Draws an animated autumn wallpaper and an idle bird that perches on anchor rectangles.
 * AutumnWallpaperLayer stacks a tilt-parallax landscape, two colour washes, three layers of
 * falling leaves posed by AutumnLeafMotion110 and a periodic passing bird. Two clocks drive it:
 * sceneSeconds ticks wall time in coarse steps, and foliageSeconds accumulates frame time scaled
 * by speed. AutumnBirdOverlay reads anchors and viewports from an AutumnScene and steps
 * IdleBirdController once per sceneSeconds tick to choose phase and anchor. It then draws the bird
 * along quadratic arrival and departure paths, clipped to the message area.
 */
package ru.garsario.garsario.ui.wallpaper

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.math.roundToInt
import ru.garsario.garsario.R
import ru.garsario.garsario.core.theme.AutumnFoliage
import ru.garsario.garsario.core.theme.AutumnLeafMotion110
import ru.garsario.garsario.core.theme.AutumnSettings
import ru.garsario.garsario.core.theme.IdleBirdController
import ru.garsario.garsario.ui.glassRim088

/**
 * Defaults to null, so PauseAutumnSceneForOverlay does nothing when no scene is provided.
 */
val LocalAutumnScene: ProvidableCompositionLocal<AutumnScene?> = staticCompositionLocalOf { null }

@Composable
fun PauseAutumnSceneForOverlay() {
    val scene = LocalAutumnScene.current
    // Keyed on the scene: if the instance changes, the old scene is decremented in onDispose
    // before the new one is incremented, and the count is clamped so it never goes below zero.
    DisposableEffect(scene) {
        scene?.overlays = (scene?.overlays ?: 0) + 1
        onDispose { scene?.overlays = ((scene?.overlays ?: 0) - 1).coerceAtLeast(0) }
    }
}

@Composable
private fun sceneSeconds(active: Boolean): Float {
    val value = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(active) {
        value.floatValue = 0f
        if (!active) return@LaunchedEffect
        val start = SystemClock.elapsedRealtime()
        while (true) {
            value.floatValue = (SystemClock.elapsedRealtime() - start) / 1_000f
            delay(42L)
        }
    }
    return value.floatValue
}

@Composable
private fun foliageSeconds(active: Boolean, speed: Int): State<Float> {
    val value = remember { mutableFloatStateOf(0f) }
    val currentSpeed = rememberUpdatedState(speed)
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // The first frame only sets the baseline, so the first delta is one frame long and not the
        // whole time since boot.
        var previous = withFrameNanos { it }
        while (true) {
            val frameTime = withFrameNanos { it }
            // currentSpeed is read each frame, so a speed change takes effect without restarting
            // the loop.
            value.floatValue += AutumnLeafMotion110.advanceSeconds(frameTime - previous, currentSpeed.value)
            previous = frameTime
        }
    }
    return value
}

@Composable
fun AutumnWallpaperLayer(
    modifier: Modifier = Modifier,
    tilt: State<Offset>? = null,
    strength: Int = 0,
    active: Boolean = false,
    dark: Boolean = false,
    settings: AutumnSettings = AutumnSettings(),
) {
    val seconds = sceneSeconds(active && strength > 0)
    val safeSettings = settings.normalized()
    val tint = Color(AutumnFoliage.lighteningTintArgb(dark))
    // The leaf clock also needs nonzero density and speed, otherwise leaves would be posed without
    // moving.
    val foliageTime = foliageSeconds(active && strength > 0 && safeSettings.density > 0 && safeSettings.speed > 0, safeSettings.speed)
    val density = LocalDensity.current
    // Maximum tilt travel: strength 100 gives 24 dp, strength 50 gives 12 dp, which is 24 px at
    // density 2.
    val strengthPx = with(density) { (strength * 24f / 100f).dp.toPx() }
    BoxWithConstraints(
        modifier
            .glassRim088(RoundedCornerShape(28.dp))
            .clipToBounds()
            .clearAndSetSemantics {}
    ) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        Image(
            painter = painterResource(R.drawable.autumn_landscape),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val offset = tilt?.value ?: Offset.Zero
                    // Overscan grows the image by at least strengthPx on each side of the shorter
                    // axis, so tilts within -1..1 do not expose edges; e.g. 24 px on an 800 px
                    // side gives 0.06 + 1.16 = 1.22, and coerceAtLeast avoids dividing by zero
                    // before layout.
                    val minimumScale = (strengthPx * 2f / min(size.width, size.height).coerceAtLeast(1f)) + 1.16f
                    val scale = minimumScale + abs(offset.y) * 0.015f
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x * strengthPx
                    translationY = offset.y * strengthPx
                    rotationY = offset.x * 4f
                    rotationX = -offset.y * 4f
                    // Camera distance scales with size so the 4 degree rotations keep a mild
                    // perspective at any size.
                    cameraDistance = max(size.width, size.height) * 8f
                },
            contentScale = ContentScale.Crop,
        )
        Box(
            Modifier.matchParentSize().background(
                if (dark) Color(0xFF102B25).copy(alpha = 0.28f) else Color.White.copy(alpha = 0.18f),
            ),
        )
        Box(
            Modifier
                .matchParentSize()
                .background(tint.copy(alpha = AutumnFoliage.lighteningAlpha(safeSettings.lightening))),
        )
        if (active && strength > 0) {
            val leaves = intArrayOf(
                R.drawable.autumn_leaf_0,
                R.drawable.autumn_leaf_1,
                R.drawable.autumn_leaf_2,
                R.drawable.autumn_leaf_3,
                R.drawable.autumn_leaf_4,
                R.drawable.autumn_leaf_5,
            )
            val leafCount = AutumnFoliage.count(safeSettings.density)
            repeat(3) { layer ->
                val front = layer == 0
                // Keyed on dark because the tint colour depends on it; the front layer gets its
                // own alpha.
                val filter = remember(safeSettings.lightening, front, dark) {
                    ColorFilter.tint(
                        tint.copy(alpha = AutumnFoliage.leafLighteningAlpha(safeSettings.lightening, front)),
                        BlendMode.SrcAtop,
                    )
                }
                repeat(leafCount) { index ->
                    val resource = leaves[(index * 5 + layer * 3) % leaves.size]
                    // Size is taken once from the pose at time 0 and kept; only position,
                    // rotation, scale and alpha follow the clock.
                    val leafSize = remember(index, layer) { AutumnLeafMotion110.pose(0f, index, leafCount, layer).sizeDp }
                    Image(
                        painter = painterResource(resource),
                        contentDescription = null,
                        modifier = Modifier
                            .size(leafSize.dp)
                            .graphicsLayer {
                                val offset = tilt?.value ?: Offset.Zero
                                // The pose is read inside graphicsLayer, so each frame's change
                                // only redraws this leaf.
                                val pose = AutumnLeafMotion110.pose(foliageTime.value, index, leafCount, layer)
                                // Deeper leaves shift more with tilt: depth 0 gives 0.12 and depth
                                // 1 gives 0.54 of the tilt travel.
                                val parallax = 0.12f + 0.42f * pose.depth
                                translationX = width * pose.x + offset.x * strengthPx * parallax
                                // The margin m is the leaf size plus 24 dp, so pose.y 0 places the
                                // leaf at -m above the top and pose.y 1 at height + m below the
                                // bottom, fully off screen at both ends.
                                translationY = pose.y * (height + 2f * with(density) { (leafSize + 24f).dp.toPx() }) -
                                    with(density) { (leafSize + 24f).dp.toPx() } +
                                    offset.y * strengthPx * parallax
                                rotationX = pose.rotationX
                                rotationY = pose.rotationY
                                rotationZ = pose.rotationZ
                                scaleX = pose.scaleX
                                scaleY = pose.scaleY
                                cameraDistance = max(size.width, size.height) * 7f
                                alpha = pose.alpha
                            },
                        colorFilter = filter,
                    )
                }
            }
            // Птица пролетает через сцену первые 9 секунд каждого 47-секундного цикла.
            val cycle = 47f
            val phase = seconds % cycle
            if (phase < 9f) {
                Image(
                    painter = painterResource(R.drawable.autumn_bird_flight),
                    contentDescription = null,
                    modifier = Modifier
                        .size(15.dp)
                        .graphicsLayer {
                            // Moves from -0.10 to 1.10 of the width over 9 seconds; at phase 4.5
                            // it is at 0.5 of the width.
                            translationX = width * (-0.10f + 1.20f * (phase / 9f))
                            translationY = 0.23f * height + sin(phase * 0.6f) * height * 0.012f
                            alpha = 0.58f
                        },
                )
            }
        }
    }
}

@Composable
fun AutumnBirdOverlay(scene: AutumnScene, active: Boolean, scrolling: Boolean) {
    val seconds = sceneSeconds(active)
    // The controller keeps phase and startedAt across ticks; the states below only mirror it for
    // drawing.
    val controller = remember { IdleBirdController() }
    val anchorId = remember { mutableStateOf<String?>(null) }
    val phase = remember { mutableStateOf(IdleBirdController.Phase.Hidden) }
    val progress = remember { mutableFloatStateOf(0f) }
    val departure = remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    val birdSizePx = with(density) { 28.dp.toPx() }

    fun eligible(rect: Rect): Boolean {
        // The footing is the bird-sized square resting on the rect's top, one bird width in from
        // its left; the rect must be two birds wide, leave a bird's room below the clip top, stay
        // 60 dp above the clip bottom, and no other anchor may cover the footing.
        val footing = Rect(rect.left + birdSizePx, rect.top - birdSizePx, rect.left + birdSizePx * 2f, rect.top)
        val clip = scene.messageViewport ?: scene.viewport
        return rect.width >= birdSizePx * 2f &&
            rect.top > clip.top + birdSizePx &&
            // Оставляем отступ от нижнего края области сообщений.
            rect.bottom < clip.bottom - 60f * density.density &&
            scene.anchors.values.none { it != rect && it.overlaps(footing) }
    }

    // Restarts on every sceneSeconds tick and runs a single step; it is not a loop.
    LaunchedEffect(active, scrolling, seconds) {
        val nowMs = (seconds * 1_000f).toLong()
        val current = anchorId.value?.let(scene.anchors::get)
        val candidates = scene.anchors.filterValues { eligible(it) }
        val previousPhase = controller.phase
        // Computed from the previous startedAt before update, so an arrival cut short knows how
        // far it got (flights take 1400 ms).
        val flightProgress = ((nowMs - controller.startedAt) / 1400f).coerceIn(0f, 1f)
        // An anchor already chosen must still exist and be eligible; if it vanished or moved out
        // of range, the bird may not continue.
        val canRun = active && candidates.isNotEmpty() && (anchorId.value == null || (current != null && eligible(current)))
        val nextPhase = controller.update(nowMs, canRun, scrolling) { Random.nextFloat() }
        // An anchor is picked only on the Hidden to Arriving step, then kept until the bird hides.
        if (previousPhase == IdleBirdController.Phase.Hidden && nextPhase == IdleBirdController.Phase.Arriving) {
            anchorId.value = candidates.keys.random()
        }
        if (nextPhase == IdleBirdController.Phase.Leaving && previousPhase != nextPhase) {
            // Улёт начинается с той точки, где птица находилась в момент смены фазы.
            val from = if (previousPhase != IdleBirdController.Phase.Arriving) 1f else flightProgress
            val remaining = 1f - from
            departure.value = Offset(
                x = remaining * remaining * 160f * density.density,
                y = -remaining * remaining * ((current?.top ?: scene.viewport.top) - scene.viewport.top + birdSizePx * 2f),
            )
        }
        phase.value = nextPhase
        // Elapsed seconds since controller.startedAt, clamped so a later start never yields
        // negative progress.
        progress.floatValue = (nowMs - controller.startedAt).coerceAtLeast(0L) / 1_000f
        if (nextPhase == IdleBirdController.Phase.Hidden) anchorId.value = null
    }
    // These returns follow the LaunchedEffect, so the controller keeps stepping even while nothing
    // is drawn.
    val rect = anchorId.value?.let(scene.anchors::get) ?: return
    if (!active || phase.value == IdleBirdController.Phase.Hidden) return
    // Arrival lasts 1.4 s and departure 0.9 s.
    val flightProgress = (progress.floatValue / 1.4f).coerceIn(0f, 1f)
    val leaveProgress = (progress.floatValue / 0.9f).coerceIn(0f, 1f)
    val currentPhase = phase.value
    val currentDeparture = departure.value
    val offsetX = when (currentPhase) {
        // Starts 160 dp to the right and eases quadratically to 0; at progress 0.5 it is 40 dp.
        IdleBirdController.Phase.Arriving -> (1f - flightProgress) * (1f - flightProgress) * 160f * density.density
        IdleBirdController.Phase.Leaving -> currentDeparture.x + 210f * leaveProgress * density.density
        else -> 0f
    }
    val offsetY = when (currentPhase) {
        // At progress 0 the bird's top is three bird heights above the viewport top, so it flies
        // in from outside.
        IdleBirdController.Phase.Arriving -> -((1f - flightProgress) * (1f - flightProgress)) * (rect.top - scene.viewport.top + birdSizePx * 2f)
        // Departure adds a linear 210 dp drift right and a quadratic 230 dp rise.
        IdleBirdController.Phase.Leaving -> currentDeparture.y - leaveProgress * leaveProgress * 230f * density.density
        else -> 0f
    }
    Box(
        Modifier
            .fillMaxSize()
            // Птица рисуется только внутри области сообщений.
            .drawWithContent {
                // Clip edges are shifted by the viewport origin because the bird is placed
                // relative to scene.viewport.
                val clip = scene.messageViewport ?: scene.viewport
                clipRect(
                    left = clip.left - scene.viewport.left,
                    top = clip.top - scene.viewport.top,
                    right = clip.right - scene.viewport.left,
                    bottom = clip.bottom - scene.viewport.top,
                    clipOp = ClipOp.Intersect,
                ) { this@drawWithContent.drawContent() }
            },
    ) {
        Image(
            painter = painterResource(
                if (currentPhase == IdleBirdController.Phase.Perched ||
                    (currentPhase == IdleBirdController.Phase.Arriving && flightProgress > 0.88f)
                ) {
                    R.drawable.autumn_bird_perched
                } else {
                    R.drawable.autumn_bird_flight
                },
            ),
            contentDescription = null,
            modifier = Modifier
                .offset { IntOffset((rect.left - scene.viewport.left + birdSizePx + offsetX).roundToInt(), (rect.top - scene.viewport.top - birdSizePx + offsetY).roundToInt()) }
                .size(28.dp)
                .graphicsLayer {
                    // Fades out linearly over the 0.9 s departure.
                    alpha = if (phase.value == IdleBirdController.Phase.Leaving) 1f - leaveProgress else 1f
                }
                .clearAndSetSemantics {},
            contentScale = ContentScale.Fit,
        )
    }
}
