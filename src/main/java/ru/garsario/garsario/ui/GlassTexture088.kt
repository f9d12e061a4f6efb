/*
 * Resolves accessibility state for glass surfaces and draws a blurred window backdrop behind a
 * clipped element. rememberGlassAccessibility089 either OR-merges an ancestor's observed state
 * from GlassAccessibilityProvider091 or observes the high-contrast setting and touch exploration
 * itself, combining them with requested flags and the motion local. glassRim088 takes a backdrop
 * from LocalGlassBackdrop088 only if it belongs to the same root view. It blurs that backdrop into
 * its own graphics layer, offset by the element's root position, then draws a surface tint, the
 * content and the edges. The tint is 0.28 alpha over a drawn backdrop and fully opaque otherwise.
 */
package ru.garsario.garsario.ui

import android.content.Context
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled

/**
 * App-level requests. They are OR-ed with system state, so a provider can turn flags on but cannot
 * force a system-enabled flag off.
 */
val LocalGlassAccessibility089 = staticCompositionLocalOf { GlassAccessibility089() }

/**
 * Null unless an ancestor GlassAccessibilityProvider091 exists. When set, descendants merge it
 * instead of registering their own observers.
 */
val LocalObservedGlassAccessibility091 = staticCompositionLocalOf<GlassAccessibility089?> { null }

/**
 * Null means no backdrop is published, and glassRim088 then draws an opaque tint.
 */
val LocalGlassBackdrop088 = staticCompositionLocalOf<GlassBackdrop088?> { null }

/** Merge an ancestor's observed accessibility with this level's requested flags and motion setting. */
fun mergeGlassAccessibility091(
    observed: GlassAccessibility089,
    requested: GlassAccessibility089,
    motion: Boolean,
): GlassAccessibility089 = GlassAccessibility089(
    reduceTransparency =
        observed.reduceTransparency || requested.reduceTransparency,
    highContrast = observed.highContrast || requested.highContrast,
    reduceMotion = observed.reduceMotion || requested.reduceMotion || !motion,
)

/**
 * Provide this level's accessibility state to descendants, which then merge
 * it instead of observing the system settings again.
 */
@Composable
fun GlassAccessibilityProvider091(content: @Composable () -> Unit) {
    // Under an outer provider this merges with it. Otherwise this call registers the system
    // observers once for the whole subtree.
    val accessibility = rememberGlassAccessibility089()
    // Descendants receive a value that already includes the requested flags and the motion
    // setting. Merging it again is harmless, because OR is idempotent.
    CompositionLocalProvider(
        LocalObservedGlassAccessibility091 provides accessibility,
        content = content,
    )
}

/** Merge composition-local app requests with Android system state. */
@Composable
fun rememberGlassAccessibility089(): GlassAccessibility089 {
    val requested = LocalGlassAccessibility089.current
    val motion = LocalUiMotionEnabled.current
    // Returns before any remember or effect, so nested surfaces add no observers. For example, an
    // ancestor's highContrast = true stays true whatever this level requests.
    LocalObservedGlassAccessibility091.current?.let {
        return mergeGlassAccessibility091(it, requested, motion)
    }
    val context = LocalContext.current
    // The safe cast yields null if the service is missing. Every later use is null-safe, so touch
    // exploration then reads false.
    val accessibilityManager = remember(context) {
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
    }
    // Seeded with a direct read so the first composition is correct before the effect runs.
    val highContrast = remember(context) {
        mutableStateOf(contrastEnabled(context))
    }
    val touchExploration = remember(accessibilityManager) {
        mutableStateOf(accessibilityManager?.isTouchExplorationEnabled == true)
    }
    // Re-registers when the context or manager changes. onDispose removes both registrations so
    // nothing outlives the composition.
    DisposableEffect(context, accessibilityManager) {
        // Uses the main looper so onChange writes the Compose state on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                highContrast.value = contrastEnabled(context)
            }
        }
        val touchListener =
            AccessibilityManager.TouchExplorationStateChangeListener {
                touchExploration.value = it
            }
        // With notifyForDescendants false, only this exact settings URI triggers onChange.
        context.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor("high_text_contrast_enabled"),
            false,
            observer,
        )
        accessibilityManager?.addTouchExplorationStateChangeListener(touchListener)
        // Re-reads after registering, so a change between the remember read and registration is
        // not lost.
        highContrast.value = contrastEnabled(context)
        touchExploration.value = accessibilityManager?.isTouchExplorationEnabled == true
        onDispose {
            context.contentResolver.unregisterContentObserver(observer)
            accessibilityManager?.removeTouchExplorationStateChangeListener(touchListener)
        }
    }
    // copy keeps any other fields of requested unchanged. Motion disabled forces reduceMotion on.
    return requested.copy(
        // Touch exploration (e.g. TalkBack) disables transparency.
        reduceTransparency =
            requested.reduceTransparency || touchExploration.value,
        highContrast = requested.highContrast || highContrast.value,
        reduceMotion = requested.reduceMotion || !motion,
    )
}

/** Read Android's shared high-contrast setting. */
private fun contrastEnabled(context: Context): Boolean = Settings.Secure.getInt(
    context.contentResolver,
    "high_text_contrast_enabled",
    0,
) != 0

/** Acquire only from the same Activity window root that produced it. */
@Composable
fun currentWindowGlassBackdrop093(): GlassBackdrop088? {
    val root = LocalView.current.rootView
    val backdrop = LocalGlassBackdrop088.current ?: return null
    // Identity comparison of root views. A backdrop from another window root yields null, so the
    // rim falls back to an opaque tint.
    return backdrop.takeIf { it.ownerRoot === root }
}

/** Whether the blurred glass backdrop can be drawn. */
fun glassBackdropAvailable089(
    api: Int,
    width: Int,
    height: Int,
    accessibility: GlassAccessibility089,
    video: Boolean = false,
): Boolean = api >= 31 &&
    width > 0 &&
    height > 0 &&
    !accessibility.opaque &&
    !video

// Draws the source layer blurred into [blurred], expanded by twice the blur
// radius on every side, plus a slightly scaled rim unless motion is reduced.
fun DrawScope.drawGlassBackdrop089(
    source: GraphicsLayer,
    blurred: GraphicsLayer,
    delta: Offset,
    shape: Shape,
    reduceMotion: Boolean,
) {
        // Recording a layer into itself is avoided by the identity check.
        if (size.width <= 0f || size.height <= 0f || source === blurred) return
    val radiusPx = 16.dp.toPx()
    // At density 2, the 16dp radius is 32px, so the expansion is 64px per side.
    val expansionPx = ceil(radiusPx * 2f).toInt()
    blurred.renderEffect = BlurEffect(
        radiusX = radiusPx,
        radiusY = radiusPx,
        edgeTreatment = TileMode.Clamp,
    )
    // For example, a 100.3 by 50px element with a 64px expansion gives 229 by 178px.
    val expandedWidth = ceil(size.width).toInt() + expansionPx * 2
    val expandedHeight = ceil(size.height).toInt() + expansionPx * 2
    blurred.record(IntSize(expandedWidth, expandedHeight)) {
        // delta moves the source into this element's coordinates. The extra expansion shift
        // captures real content around the bounds, so the blur samples neighbours near the edges
        // instead of clamped pixels.
        val translation = delta + Offset(expansionPx.toFloat(), expansionPx.toFloat())
        drawContext.transform.translate(translation.x, translation.y)
        try {
            drawLayer(source)
        } finally {
            drawContext.transform.translate(-translation.x, -translation.y)
        }
    }
    // Shifts back so the blurred layer's (expansion, expansion) point lands on the element's
    // origin.
    drawContext.transform.translate(-expansionPx.toFloat(), -expansionPx.toFloat())
    try {
        drawLayer(blurred)
    } finally {
        drawContext.transform.translate(
            expansionPx.toFloat(),
            expansionPx.toFloat(),
        )
    }

    if (!reduceMotion) {
        // The rim is 2dp wide, capped at a quarter of the smaller side. A 6px-tall element gets a
        // 1.5px rim.
        val lensWidth = minOf(2.dp.toPx(), size.minDimension / 4f)
        val clip = Path().apply {
            addOutline(shape.createOutline(size, layoutDirection, this@drawGlassBackdrop089))
        }
        // The same shape is shrunk by twice the rim width and offset by one rim width. Clipping by
        // its difference leaves a ring of lensWidth inside the outline.
        val maskedContentClip = Path().apply {
            addOutline(
                shape.createOutline(
                    Size(size.width - lensWidth * 2f, size.height - lensWidth * 2f),
                    layoutDirection,
                    this@drawGlassBackdrop089,
                ),
            )
            translate(Offset(lensWidth, lensWidth))
        }
        // Each save is paired with a restore in finally, so the clips and scale never leak into
        // later drawing.
        drawContext.canvas.save()
        try {
            drawContext.transform.clipPath(clip)
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(maskedContentClip, ClipOp.Difference)
                // A 1.2% scale about the centre shifts the blurred image slightly outward within
                // the ring, giving a refracted edge.
                drawContext.transform.scale(1.012f, 1.012f, center)
                drawContext.transform.translate(-expansionPx.toFloat(), -expansionPx.toFloat())
                try {
                    drawLayer(blurred)
                } finally {
                    drawContext.transform.translate(
                        expansionPx.toFloat(),
                        expansionPx.toFloat(),
                    )
                }
            } finally {
                drawContext.canvas.restore()
            }
        } finally {
            drawContext.canvas.restore()
        }
    }
}

// Returns a 1x1 placeholder bitmap; the texture itself is not drawn.
@Composable
fun glassTexture088(): ImageBitmap = remember { ImageBitmap(1, 1) }

/**
 * alpha is divided by 0.45 and clamped. For example, 0.45 gives strength 1, 0.225 gives 0.5, and
 * 0.9 clamps to 1. radius is taken as pixels and converted to dp for the corner shape.
 */
fun DrawScope.drawGlassTexture088(image: ImageBitmap, radius: Float, alpha: Float = 0.45f) {
    // The image is not drawn; alpha is scaled against the 0.45 default into
    // the edge strength.
    drawGlassEdges086(RoundedCornerShape(radius.toDp()), (alpha / 0.45f).coerceIn(0f, 1f))
}

/**
 * The default accessibility argument is resolved during composition of the caller.
 */
@Composable
fun Modifier.glassRim088(
    shape: Shape,
    accessibility: GlassAccessibility089 = rememberGlassAccessibility089(),
    drawEdges: Boolean = true,
): Modifier {
    val backdrop = currentWindowGlassBackdrop093()
    val tint = MaterialTheme.colorScheme.surface
    // A per-element layer that receives the blurred copy, reused on every draw.
    val spawnedLayer = rememberGraphicsLayer()
    // Holds the element's root position. With the backdrop at (0,0) and the element at (40,120),
    // the delta is (-40,-120), selecting the backdrop region under the element.
    val origin = remember { androidx.compose.runtime.mutableStateOf(Offset.Zero) }
    return this
        .clip(shape)
        .onGloballyPositioned { origin.value = it.positionInRoot() }
        .drawWithContent {
        // BlurEffect needs API 31. An empty backdrop layer, opaque accessibility or no backdrop
        // skips blurring.
        val available = backdrop != null && glassBackdropAvailable089(
            Build.VERSION.SDK_INT,
            backdrop.layer.size.width,
            backdrop.layer.size.height,
            accessibility,
        )
        if (available) {
            drawGlassBackdrop089(
                backdrop!!.layer,
                spawnedLayer,
                backdrop.position - origin.value,
                shape,
                accessibility.reduceMotion,
            )
        }
        // Tint alpha is 1 when nothing was blurred, so the surface never shows through unblurred.
        drawRect(
            tint.copy(
                alpha = if (accessibility.opaque || !available) {
                    1f
                } else {
                    0.28f
                },
            ),
        )
        drawContent()
        // Edges are drawn last, above the content, and are skipped in the opaque mode.
        if (drawEdges && !accessibility.opaque) drawGlassEdges086(shape)
    }
}
