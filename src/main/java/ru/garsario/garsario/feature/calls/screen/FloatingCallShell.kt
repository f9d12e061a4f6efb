/*
 * Draws a floating bubble over the app's content while a call is active with its screen closed,
 * and turns touches on it into call actions. FloatingCallShell sizes and places the bubble from
 * the safe-area insets and two saved anchor fractions, asks wheelCenters for five petal spots and
 * adds two more for the screenshot pair. One pointer coroutine on the bubble sorts each gesture
 * into a tap (onOpen), a drag (moves the anchors) or a long press (opens the wheel and tracks the
 * finger across petals). Once the wheel is open, its petals can also be tapped directly. The open,
 * screenshotPage, hover and shotToChat states are shared by the gesture, the back handler, the
 * petal boxes and the action dispatcher.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garsario.garsario.core.calls.engine.CallEngineState
import ru.garsario.garsario.feature.calls.screen.link.CallLinkReport
import ru.garsario.garsario.feature.calls.screen.link.LinkGrade
import ru.garsario.garsario.ui.icons.Screenshot086
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Diameter of the five main petals as a fraction of the bubble diameter. It also sets how far
 * petals 0 and 4 sit toward the screen edge and how far apart vertically the screenshot pair sits.
 */
const val WheelPetalScale086 = 0.6f

/**
 * Floating return-to-call bubble drawn over [content] while a call is active and its screen is closed.
 *
 *  - Tapping the bubble returns to the call; dragging it moves it inside the safe area.
 *  - A long press opens an action wheel (microphone, audio device, hold, screenshot, hang-up).
 *  - The screenshot petal opens a second pair of petals: save the shot or send it to the chat.
 */
@Composable
fun FloatingCallShell(
    state: CallEngineState,
    onMute: () -> Unit,
    onOpen: () -> Unit,
    onHangUp: () -> Unit,
    onHold: () -> Unit,
    onAudio: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Keyed on the room, so the wheel, the screenshot page, the hover and any pending shot reset
    // when the call switches rooms.
    var open by remember(state.roomId) { mutableStateOf(false) }
    var screenshotPage by remember(state.roomId) { mutableStateOf(false) }
    // Index into targets under the finger during a long press, or -1 when none. It drives the
    // petal scale, fill alpha and the selected semantics.
    var hover by remember(state.roomId) { mutableIntStateOf(-1) }
    // null: no screenshot pending; false: save it; true: send it to the chat
    var shotToChat by remember(state.roomId) { mutableStateOf<Boolean?>(null) }
    // Fractions in 0..1 of the free travel, saved across recreation and not reset per room. 1 puts
    // the bubble at the end edge, and 0.75 puts it three quarters of the way down.
    var anchorX by rememberSaveable { mutableFloatStateOf(1f) }
    var anchorY by rememberSaveable { mutableFloatStateOf(0.75f) }
    val haptic = LocalHapticFeedback.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Returns every wheel state to closed. It runs before every action except the screenshot
    // petal, so the wheel never stays open behind a dispatched callback.
    fun close() {
        open = false
        screenshotPage = false
        hover = -1
    }

    // Closes the wheel as soon as the call ends or its full screen opens, so it never reappears
    // stale when the bubble is shown again.
    LaunchedEffect(state.active, state.screenOpen) {
        if (!state.active || state.screenOpen) close()
    }
    // The first back press leaves the screenshot pair and the second one closes the wheel. The
    // handler is only enabled while the wheel is actually on screen.
    BackHandler(enabled = open && state.active && !state.screenOpen) {
        if (screenshotPage) screenshotPage = false else close()
    }
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The content is blurred only while the wheel is open. Save and send call close() before
        // setting shotToChat, so the content is not blurred while the screenshot effect runs.
        Box(Modifier.fillMaxSize().then(if (open) Modifier.blur(8.dp) else Modifier)) {
            content()
        }
        // While a screenshot is pending, only the effect is shown and the bubble is skipped. The
        // effect's callback clears shotToChat, and that brings the bubble back.
        shotToChat?.let { toChat ->
            CallScreenshotEffect(state.roomId, toChat) { shotToChat = null }
            return@BoxWithConstraints
        }
        if (!state.active || state.screenOpen || state.roomId == null) return@BoxWithConstraints

        val density = LocalDensity.current
        val dir = LocalLayoutDirection.current
        // The IME is included, so the bubble and petals stay above an open keyboard as well as the
        // system bars and cutouts.
        val insets = WindowInsets.safeDrawing.union(WindowInsets.ime)
        val topPx = insets.getTop(density).toFloat()
        val bottomPx = insets.getBottom(density).toFloat()
        val startPx = insets.getLeft(density, dir).toFloat()
        val endPx = insets.getRight(density, dir).toFloat()
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        val basePx = with(density) { 56.dp.toPx() }
        val safeH = heightPx - topPx - bottomPx
        val safeW = widthPx - startPx - endPx
        // The bubble is 56dp unless the safe area is too small. The height must fit about 3.9
        // diameters and the width 3.8, for the ring of petals around it. Example: a safe area of
        // 1000×2000px at density 2.75 gives min(154, 512.8, 263.2) = 154px.
        val diamPx = min(basePx, min(safeH / 3.9f, safeW / 3.8f)).coerceAtLeast(1f)
        // The distance from the bubble centre to the petal ring, 0.8 diameters. It matches ring in
        // wheelCenters, so vertical travel can reserve room for petals 0 and 4 above and below.
        val armPx = 1.6f * diamPx / 2f
        val radiusPx = diamPx / 2f
        val travelX = (safeW - diamPx).coerceAtLeast(0f)
        // Subtracting two arms keeps petals 0 and 4 inside the safe area at either vertical
        // extreme. With the 154px example and a 2000px height, this is 2000 − 154 − 246.4 =
        // 1599.6px. Zero travel disables dragging on that axis.
        val travelY = (safeH - diamPx - 2f * armPx).coerceAtLeast(0f)
        // Anchors are fractions of the free travel inside the safe area
        val diamX = startPx + radiusPx + anchorX * travelX
        val diamY = topPx + radiusPx + armPx + anchorY * travelY
        val bubble = Offset(diamX, diamY)
        // The petals fan toward whichever half of the screen the bubble is not on.
        val centers = wheelCenters(bubble, diamPx, anchorX < 0.5f)
        val screenshotCenter = centers[3]
        val outward = if (anchorX < 0.5f) 1f else -1f
        // The save/send pair sits 1.4 diameters beside the screenshot petal, toward the screen
        // interior. It is split ±0.6 diameters vertically, so index 5 is above and index 6 is
        // below.
        val pairX = outward * diamPx * 1.4f
        val petalPx = diamPx * WheelPetalScale086
        val targets = centers + listOf(
            screenshotCenter + Offset(pairX, -diamPx * WheelPetalScale086),
            screenshotCenter + Offset(pairX, petalPx),
        )
        // Indices match targets: 0 mic, 1 audio device, 2 hold, 3 screenshot, 4 hang-up, 5 save, 6
        // to chat. The same list supplies the petal semantics and the pair's visible text.
        val labels = listOf(
            if (state.muted) "Включить микрофон" else "Выключить микрофон",
            "Устройство звука",
            if (state.onHold) "Продолжить" else "Удержать",
            "Скриншот",
            "Завершить звонок",
            "Сохранить",
            "В чат",
        )
        // Mic and audio are locked while on hold. Mic and hold are locked while a waiting action
        // is busy. Screenshot, hang-up and the pair are always allowed.
        val enabled = listOf(
            !state.onHold && !state.waitingActionBusy,
            !state.onHold,
            !state.waitingActionBusy,
            true,
            true,
            true,
            true,
        )
        // Shared by gesture release and petal taps. Indices out of range or disabled are ignored.
        // Index 3 only reveals the pair and keeps the wheel open, while every other index closes
        // the wheel first and then dispatches.
        val onAction: (Int) -> Unit = { index ->
            if (index in labels.indices && enabled[index]) {
                if (index == 3) {
                    screenshotPage = true
                    hover = -1
                } else {
                    close()
                    when (index) {
                        0 -> onMute()
                        1 -> onAudio()
                        2 -> onHold()
                        4 -> onHangUp()
                        // Setting shotToChat hands control to CallScreenshotEffect on the next
                        // composition.
                        5 -> shotToChat = false
                        6 -> shotToChat = true
                    }
                }
            }
        }
        // The pointer coroutine restarts only when the room changes, so everything it reads
        // later must go through these updated holders or it sees values from an older composition.
        val latestAction by rememberUpdatedState(onAction)
        val latestTravelX by rememberUpdatedState(travelX)
        val latestTravelY by rememberUpdatedState(travelY)
        val latestRadius by rememberUpdatedState(radiusPx)
        val latestTargets by rememberUpdatedState(targets)
        val latestEnabled by rememberUpdatedState(enabled)
        val latestCenter by rememberUpdatedState(bubble)
        val latestOnOpen by rememberUpdatedState(onOpen)

        // A full-screen scrim sits under the bubble and petals, so a tap anywhere outside them
        // closes the wheel.
        if (open) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFF315C48).copy(alpha = 0.2f))
                    .clickable { close() },
            )
        }

        // Hold on either side switches the bubble colour, the icon and the spoken description.
        val waiting = state.onHold || state.heldByPeer
        val buttonColor = if (waiting) CallColors.returnButtonHold else CallColors.returnButton
        Box(
            modifier = Modifier
                .offset { IntOffset((diamX - radiusPx).roundToInt(), (diamY - radiusPx).roundToInt()) }
                .size(with(density) { diamPx.toDp() })
                .pointerInput(state.roomId) {
                    // Each gesture ends in exactly one of three outcomes, a tap, a drag or a long
                    // press, chosen by what happens within the long-press timeout.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        keyboard?.hide()
                        var lifted = false
                        // The result is null either because the finger went up, or the touch was
                        // cancelled, before crossing the slop (lifted is true), or because the
                        // timeout expired first (lifted is false). A non-null result means the
                        // slop was crossed in time.
                        val slopChange = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() }
                                .also { if (it == null) lifted = true }
                        }
                        when {
                            lifted -> latestOnOpen()
                            slopChange != null -> {
                                // A drag before the long-press timeout moves the bubble
                                drag(slopChange.id) { change ->
                                    val delta = change.positionChange()
                                    change.consume()
                                    // Pixel deltas become fraction deltas. Example: on 846px of
                                    // travel, an 84.6px move shifts anchorX by 0.1, clamped to
                                    // 0..1. The guard avoids dividing by zero travel.
                                    if (latestTravelX > 0f) anchorX = (anchorX + delta.x / latestTravelX).coerceIn(0f, 1f)
                                    if (latestTravelY > 0f) anchorY = (anchorY + delta.y / latestTravelY).coerceIn(0f, 1f)
                                }
                            }
                            else -> {
                                // Long press opens the wheel; sliding onto a petal and releasing picks it
                                open = true
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // The loop follows only the original pointer and stops when it is
                                // released or missing from an event. Hover is then whatever petal
                                // was under the finger last.
                                do {
                                    val event = awaitPointerEvent()
                                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                    change.consume()
                                    // change.position is local to the bubble box, whose top-left
                                    // is the centre minus the radius. Adding them gives the finger
                                    // in the same coordinates as targets.
                                    val finger = latestCenter - Offset(latestRadius, latestRadius) + change.position
                                    // A petal counts as hit within one bubble radius of its
                                    // centre, wider than the drawn petal. The pair is hittable
                                    // only on the screenshot page, disabled petals never match,
                                    // and the lowest matching index wins.
                                    val picked = latestTargets.indices.firstOrNull { index ->
                                        (index < 5 || screenshotPage) && latestEnabled[index] &&
                                            (latestTargets[index] - finger).getDistance() <= latestRadius
                                    } ?: -1
                                    // Haptics fire only when the hovered petal changes to a real
                                    // one, not on every move.
                                    if (picked != hover) {
                                        hover = picked
                                        if (picked >= 0) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    }
                                } while (change.pressed)
                                val picked = hover
                                // Releasing on the screenshot petal only reveals the pair. The
                                // pair is then picked by tapping it, because this gesture has
                                // already ended.
                                if (picked >= 0) latestAction(picked)
                            }
                        }
                    }
                }
                .drawBehind {
                    // The halo radius is 0.72 of the width, so the glow reaches past the bubble's
                    // own edge.
                    val haloRadius = size.width * 0.72f
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                buttonColor.copy(alpha = 0.24f),
                                Color.Transparent,
                            ),
                            radius = haloRadius,
                        ),
                        radius = haloRadius,
                    )
                }
                .background(buttonColor.copy(alpha = 0.68f), CircleShape)
                .semantics {
                    contentDescription = if (waiting) "Звонок на удержании" else "Вернуться к звонку"
                    // Gives accessibility services the same open and long-press actions as the
                    // touch gesture.
                    onClick(label = "Вернуться к звонку") { onOpen(); true }
                    onLongClick(label = "Действия звонка") { open = true; haptic.performHapticFeedback(HapticFeedbackType.LongPress); true }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (!open) {
                Icon(if (waiting) XionIcons.pause else XionIcons.call, contentDescription = null, tint = Color.White)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Only the first peer is shown. Without one, the avatar falls back to the room
                    // title and then to a fixed word.
                    val peer = state.peers.firstOrNull()
                    CallAvatar(
                        peer?.name ?: state.roomTitle ?: "Звонок",
                        peer?.avatarUrl,
                        24.dp,
                        userId = peer?.userId,
                    )
                    val grade = peer?.let { CallLinkReport.legOf(state, it).grade }
                    Text(
                        text = when {
                            // Hold takes priority over link quality. Without a peer or a known
                            // grade, the neutral text is shown.
                            waiting -> "Ⅱ"
                            grade == LinkGrade.Good -> "Хорошая"
                            grade == LinkGrade.Weak -> "Слабая"
                            grade == LinkGrade.Broken -> "Нет связи"
                            grade == LinkGrade.Ringing -> "Вызов"
                            else -> "Связь…"
                        },
                        color = Color.White,
                        fontSize = 9.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        if (open) {
            targets.forEachIndexed { index, point ->
                if (index >= 5 && !screenshotPage) return@forEachIndexed
                val icon = when (index) {
                    0 -> if (state.muted) XionIcons.micOff else XionIcons.mic
                    1 -> XionIcons.volumeUp
                    2 -> if (state.onHold) XionIcons.playArrow else XionIcons.pause
                    4 -> XionIcons.callEnd
                    else -> Screenshot086
                }
                // Main petals are drawn at 0.6 diameters. The text-bearing pair is drawn at a full
                // diameter.
                val drawPx = if (index < 5) petalPx else diamPx
                // The touch box is at least 48dp even when the drawn petal is smaller.
                val touchPx = max(drawPx, with(density) { 48.dp.toPx() })
                val half = touchPx / 2f
                // The touch box is clamped inside the safe area. The max keeps the upper bound
                // from falling below the lower one when the box is wider than the space.
                val boxX = (point.x - half).coerceIn(startPx, max(startPx, widthPx - endPx - touchPx))
                val boxY = (point.y - half).coerceIn(topPx, max(topPx, heightPx - bottomPx - touchPx))
                // Keeps the petal on its wheel spot while the touch target is clamped to the safe area
                val inner = IntOffset((point.x - boxX - half).roundToInt(), (point.y - boxY - half).roundToInt())
                Box(
                    modifier = Modifier
                        .offset { IntOffset(boxX.roundToInt(), boxY.roundToInt()) }
                        .size(with(density) { touchPx.toDp() })
                        .scale(if (hover == index) 1.06f else 1f)
                        .semantics {
                            contentDescription = labels[index]
                            selected = hover == index
                        }
                        .clickable(enabled = enabled[index]) {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onAction(index)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(Modifier.offset { inner }.size(with(density) { drawPx.toDp() })) {
                        // The canvas is square, so r is both the petal radius and the offset from
                        // the canvas corner to the circle centre.
                        val r = size.width / 2f
                        val fill = (if (index == 4) CallColors.hangUp else Color(0xFF456F5C))
                            .copy(alpha = if (hover == index) 0.94f else 0.75f)
                        drawCircle(fill)
                        // Small beak pointing at the bubble; the extra pair points at the screenshot petal
                        val toward = (if (index < 5) bubble else screenshotCenter) - point
                        val angle = atan2(toward.y, toward.x)
                        val beak = Path()
                        // The beak's base corners sit ±0.18 rad either side of the direction, at
                        // 0.95r. The curve control is at 1.08r, so the tip pokes just past the
                        // circle's edge. Adding r moves each point from centre-based to canvas
                        // coordinates.
                        beak.moveTo(cos(angle - 0.18f) * r * 0.95f + r, sin(angle - 0.18f) * r * 0.95f + r)
                        beak.quadraticTo(
                            cos(angle) * r * 1.08f + r,
                            sin(angle) * r * 1.08f + r,
                            cos(angle + 0.18f) * r * 0.95f + r,
                            r + sin(angle + 0.18f) * r * 0.95f,
                        )
                        beak.close()
                        drawPath(beak, fill)
                        // A thin gradient ring is drawn over the fill and beak as an outline.
                        drawCircle(
                            brush = Brush.linearGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.65f),
                                    Color.White.copy(alpha = 0.08f),
                                    Color.White.copy(alpha = 0.4f),
                                ),
                            ),
                            style = Stroke(1.3.dp.toPx()),
                        )
                    }
                    if (index >= 5) {
                        Text(labels[index], color = Color.White, fontSize = 10.sp)
                    } else {
                        // The icon uses the same inner offset as the canvas, so it stays centred
                        // on the drawn petal. Disabled petals are dimmed to 35% alpha.
                        Icon(
                            icon,
                            contentDescription = null,
                            modifier = Modifier.offset { inner }.size(24.dp),
                            tint = Color.White.copy(alpha = if (enabled[index]) 1f else 0.35f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Centers of the five wheel petals around [center]. Petals 1..3 fan out toward the screen
 * interior ([left] is true when the bubble sits on the left half); petals 0 and 4 sit almost
 * straight above and below the bubble on the same ring.
 */
fun wheelCenters(center: Offset, diameter: Float, left: Boolean): List<Offset> =
    (0..4).map { index ->
        val ring = 1.6f * diameter / 2f
        // Side is 1 when the bubble is on the left, so the interior-facing petals get a positive
        // x.
        val side = if (left) 1f else -1f
        if (index != 0 && index != 4) {
            // Petals 1, 2 and 3 sit at −135°, −180° and −225°. After flipping x by −side, a left
            // bubble puts them up-right, right and down-right on the ring.
            val angle = (-90.0 - index * 45.0) * PI / 180.0
            center + Offset(-side * cos(angle).toFloat() * ring, sin(angle).toFloat() * ring)
        } else {
            // Petals 0 and 4 shift toward the screen edge by the gap between the bubble and petal
            // radii, 0.2 diameters.
            val inset = (1f - WheelPetalScale086) * diameter / 2f
            // Solving the ring equation for y keeps these two petals exactly on the ring. Example:
            // at a diameter of 56, the ring is 44.8, the inset is 11.2 and the vertical offset is
            // about ±43.4.
            val vertical = (if (index == 0) -1f else 1f) * sqrt(ring * ring - inset * inset)
            center + Offset(-side * inset, vertical)
        }
    }
