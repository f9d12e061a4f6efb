package ru.garsario.garsario.ui.mic

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.core.calls.mic.MicState

/** Soft-green "in use" / red "taken by other", as ARGB. */
val MicFireflyOk = Color(0xFF4CC38A)
val MicFireflyAlarm = Color(0xFFE5534B)

// Hand-drawn glow: a tight bright body inside a soft radial-gradient halo.
private val DOT = 9.dp

// The whole icon is clickable → it needs an explicit ≥48dp touch target, NOT the 9-dp dot.
private val TOUCH_TARGET = 48.dp

// Drawing box for the body + halo.
private val GLOW_BOX = 40.dp

/**
 * With RepeatMode.Reverse, one full dim → bright → dim cycle takes 3200 ms.
 */
private const val BREATH_MS = 1600

/**
 * Glowing microphone indicator pinned to the top-end corner: a 9-dp dot with a soft halo, drawn only
 * while the mic is busy → nothing when idle. Green normally, red when the mic is taken by another app;
 * brightness and halo size breathe with the `breath` animation. Tap → [onClick]. Content description =
 * status text + clickable(role=Button), so TalkBack reads the status on the corner.
 */
@Composable
fun MicFirefly(
    state: MicState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before the transition is created stops the animation while idle; it restarts at
    // phase 0 when the mic is busy again.
    if (!state.isBusy) return
    val color = if (state.takenByOther) MicFireflyAlarm else MicFireflyOk
    // One infinite phase 0..1 back and forth: 0 = exhale (dim, small), 1 = inhale.
    val phase = rememberInfiniteTransition(label = "mic-firefly")
    val breath by phase.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(BREATH_MS, easing = LinearEasing), RepeatMode.Reverse),
        label = "breath",
    )
    val status = MicStatus.of(state).text
    Box(
        modifier = modifier
            // Keep clear of the status bar / cutout; End follows the layout direction.
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.End))
            .size(TOUCH_TARGET)
            .clip(CircleShape) // clip BEFORE clickable so the ripple is round and inside the touch bounds
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = status },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(GLOW_BOX)) {
            // a runs 0.45..1 as breath goes 0..1; breath is read only inside this draw lambda, so
            // each frame redraws without recomposing.
            val a = 0.45f + 0.55f * breath // brightness: dim → full green/red
            val dotR = (DOT / 2).toPx()
            // Halo ring width and its start radius grow with the brightness.
            val ringWidth = (4.04145f * a + 0.5f).dp.toPx()
            val haloStart = dotR + (1.5f * a).dp.toPx()
            // The halo is three rings past haloStart, so the stop at haloStart + 2·ringWidth stays
            // below 1 and all gradient stops ascend. At a = 1: ringWidth ≈ 4.54dp, haloStart =
            // 6dp, haloEnd ≈ 19.6dp, inside the 20-dp half of GLOW_BOX; at a = 0.45, haloEnd ≈
            // 12.1dp.
            val haloEnd = haloStart + 3f * ringWidth
            // Halo peak alpha ranges from about 0.25 to 0.55.
            val glow = color.copy(alpha = a * 0.55f)
            // Halo: alpha falls off ring by ring until fully transparent at the outer edge.
            drawCircle(
                brush = Brush.radialGradient(
                    0f to glow,
                    (haloStart - ringWidth).coerceAtLeast(0f) / haloEnd to glow.copy(alpha = glow.alpha * 0.84f),
                    haloStart / haloEnd to glow.copy(alpha = glow.alpha * 0.5f),
                    (haloStart + ringWidth) / haloEnd to glow.copy(alpha = glow.alpha * 0.16f),
                    (haloStart + ringWidth * 2f) / haloEnd to glow.copy(alpha = glow.alpha * 0.02f),
                    1f to Color.Transparent,
                    center = center,
                    radius = haloEnd,
                ),
                radius = haloEnd,
            )
            // Tight bright dot.
            drawCircle(
                color.copy(alpha = a * 0.65f + 0.35f),
                radius = (DOT / 2).toPx(), center = center,
            )
        }
    }
}

/**
 * The microphone "firefly", driven by the live [MicState]. Self-hosted: owns the info-sheet open/close
 * state and opens [MicInfoSheet] on tap. Draws nothing when idle; [hidden] removes it entirely.
 */
@Composable
fun MicFireflyOverlay(
    state: MicState,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    hidden: Boolean = false,
) {
    // Returning here drops the remembered sheet state, so an open sheet closes and starts closed
    // when shown again.
    if (hidden) return
    // Holds the state captured at tap time, so the sheet shows that snapshot rather than live
    // updates, and stays open even if the mic goes idle and the dot disappears.
    var info by remember { mutableStateOf<MicState?>(null) }
    MicFirefly(state, { info = state }, modifier)
    info?.let { s -> MicInfoSheet(s, onOpenSettings, onDismiss = { info = null }) }
}
