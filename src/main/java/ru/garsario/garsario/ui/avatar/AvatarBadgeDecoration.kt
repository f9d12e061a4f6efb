/*
 * Draws the decorations around an avatar: a soft green glow and a thin green ring when the badge
 * is online, and a story ring that is green for unseen stories and grey for any other non-None
 * mark. For unseen stories, a white four-pointed sparkle and a short white arc travel around the
 * story ring. The sparkle animates only when motion is enabled and the lifecycle is at least
 * RESUMED; otherwise it rests at a fixed point. A lifecycle observer, added in a DisposableEffect
 * and removed on dispose, keeps that state current. The canvas clears its semantics, so
 * accessibility services skip it.
 */
package ru.garsario.garsario.ui.avatar

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import ru.garsario.garsario.ui.motion.LocalUiMotionEnabled

@Composable
internal fun AvatarBadgeDecoration(
    badge: AvatarBadge,
    modifier: Modifier = Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner gets fresh state seeded from its current state before
    // any event arrives.
    val isResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    DisposableEffect(lifecycleOwner) {
        // Re-reads currentState on every event rather than mapping the event itself, so any drop
        // below RESUMED, such as ON_PAUSE, sets the flag false.
        val observer = LifecycleEventObserver { _, _ ->
            isResumed.value = lifecycleOwner.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.addObserver(observer)

        // Removing the observer on dispose or key change stops an old lifecycle from writing into
        // this state.
        onDispose {
            lifecycleOwner.removeObserver(observer)
        }
    }

    val motionEnabled = LocalUiMotionEnabled.current
    // When this turns false, the infinite transition leaves composition and stops; when it turns
    // true again, the sparkle restarts from progress 0.
    val showSparkleStory = motionEnabled && isResumed.value && badge.stories == AvatarStoryMark.Unseen
    // Without motion the sparkle rests at a fixed position on the story ring.
    val sparkleProgress = if (showSparkleStory) {
        val infiniteTransition = rememberInfiniteTransition(label = "avatarStoryShimmer")
        val sparkle by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "avatarStorySparkle",
        )
        sparkle
    } else {
        // 0.15 gives 54° - 90° = -36°, which places the sparkle at the upper right of the ring.
        0.15f
    }

    Canvas(
        modifier = modifier.clearAndSetSemantics { },
    ) {
        // The radius comes from the smaller side, so on a non-square canvas the circle still fits
        // and stays centred.
        val ringRadius = size.minDimension / 2f
        val center = Offset(x = size.width / 2f, y = size.height / 2f)
        val onlineGreen = Color(0xFF38D879)

        if (badge.online) {
            // The four colour stops are evenly spaced, so the glow is clear at the centre, peaks
            // at 30% alpha two-thirds of the way out, and fades to nothing at the edge.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color.Transparent,
                        onlineGreen.copy(alpha = 0.08f),
                        onlineGreen.copy(alpha = 0.30f),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = ringRadius,
                ),
                radius = ringRadius,
                center = center,
            )
            drawCircle(
                color = onlineGreen.copy(alpha = 0.72f),
                radius = ringRadius - 0.7.dp.toPx(),
                center = center,
                style = Stroke(width = 1.0.dp.toPx()),
            )
        }

        if (badge.stories != AvatarStoryMark.None) {
            val ringColor = if (badge.stories == AvatarStoryMark.Unseen) onlineGreen else Color(0xFF929A9D)
            // The floor of 1px keeps the radius positive when the canvas is smaller than the 2dp
            // inset.
            val storyRadius = (ringRadius - 2.dp.toPx()).coerceAtLeast(1f)
            drawCircle(
                color = ringColor,
                radius = storyRadius,
                center = center,
                style = Stroke(width = 2.2.dp.toPx()),
            )

            if (badge.stories == AvatarStoryMark.Unseen) {
                val p = sparkleProgress
                val angleDeg = p * 360f
                // Subtracting 90° puts progress 0 at the top, and because y grows downward the
                // sparkle moves clockwise; for example, p = 0.25 gives 0 rad, the rightmost point.
                val angleRad = (angleDeg - 90f) * PI / 180.0
                val sparkCenter = center + Offset(
                    x = cos(angleRad).toFloat() * storyRadius,
                    y = sin(angleRad).toFloat() * storyRadius,
                )
                val sparkSize = 2.6.dp.toPx()
                // Four-pointed star centred on the sparkle position
                val path = Path().apply {
                    // The tips sit sparkSize from the centre on each axis, and the inner vertices
                    // sit 0.35·sparkSize out on the diagonals.
                    moveTo(sparkCenter.x, sparkCenter.y - sparkSize)
                    lineTo(sparkCenter.x + sparkSize * 0.35f, sparkCenter.y - sparkSize * 0.35f)
                    lineTo(sparkCenter.x + sparkSize, sparkCenter.y)
                    lineTo(sparkCenter.x + sparkSize * 0.35f, sparkCenter.y + sparkSize * 0.35f)
                    lineTo(sparkCenter.x, sparkCenter.y + sparkSize)
                    lineTo(sparkCenter.x - sparkSize * 0.35f, sparkCenter.y + sparkSize * 0.35f)
                    lineTo(sparkCenter.x - sparkSize, sparkCenter.y)
                    lineTo(sparkCenter.x - sparkSize * 0.35f, sparkCenter.y - sparkSize * 0.35f)
                    close()
                }
                drawPath(path = path, color = Color.White.copy(alpha = 0.9f))

                // drawArc also measures 0° at three o'clock, so starting at angleDeg - 112 with a
                // 38° sweep covers from 22° behind the sparkle to 16° ahead of it.
                drawArc(
                    color = Color.White.copy(alpha = 0.55f),
                    startAngle = angleDeg - 112f,
                    sweepAngle = 38f,
                    useCenter = false,
                    topLeft = center - Offset(storyRadius, storyRadius),
                    size = Size(storyRadius * 2f, storyRadius * 2f),
                    style = Stroke(width = 2.2.dp.toPx()),
                )
            }
        }
    }
}
