/*
 * Draws a list row whose content slides sideways to show action buttons at either edge, and a long
 * enough swipe runs the first button of that side. An AnchoredDraggableState holds the horizontal
 * offset. Its anchors are built once the row width is measured, from a fixed slot per button. Rows
 * built with the same SwipeRows share its openKey, so opening one row closes the others.
 * ActionsLayer paints the buttons under the sliding content and widens the first one once the drag
 * passes the full-swipe threshold.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableDefaults
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import ru.garsario.garsario.ui.motion.Icon
import kotlin.math.roundToInt

/**
 * remember keeps one SwipeRows per call site; each row of a list must get the same instance for
 * openKey to close the other rows.
 */
@Composable
internal fun rememberSwipeRows(): SwipeRows = remember { SwipeRows() }

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SwipeRevealRow(
    key: Any,
    rows: SwipeRows,
    start: List<SwipeButton>,
    end: List<SwipeButton>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fullStart: Boolean = true,
    fullEnd: Boolean = true,
    background: Color = MaterialTheme.colorScheme.background,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Each button takes an 88 dp slot, so at density 2.0 that is 176 px and two buttons open the
    // row to 352 px.
    val buttonPx = with(density) { ButtonWidth.toPx() }
    // This stays 0 until onSizeChanged reports the first layout, and both anchor setup and
    // dragging wait for it.
    var widthPx by remember { mutableFloatStateOf(0f) }
    val state = remember { AnchoredDraggableState(initialValue = RowAnchor.Closed) }
    // rememberUpdatedState lets the long-lived derivedStateOf and collectors below read the
    // current button lists without being restarted.
    val currentStart = rememberUpdatedState(start)
    val currentEnd = rememberUpdatedState(end)
    // Полный свайп разрешён, только если первая кнопка стороны это допускает.
    val startFull = fullStart && start.firstOrNull()?.allowFullSwipe == true
    val endFull = fullEnd && end.firstOrNull()?.allowFullSwipe == true

    // This only reruns when the width, the button counts or full-swipe permission change, so
    // swapping one button for another of the same count leaves the anchors as they are.
    LaunchedEffect(widthPx, start.size, end.size, startFull, endFull) {
        if (widthPx <= 0f) return@LaunchedEffect
        val anchors = DraggableAnchors {
            RowAnchor.Closed at 0f
            if (start.isNotEmpty()) {
                // Start actions use positive offsets and end actions negative ones, and each full
                // anchor lies at the whole row width.
                RowAnchor.StartOpen at start.size * buttonPx
                if (startFull) RowAnchor.StartFull at widthPx
            }
            if (end.isNotEmpty()) {
                RowAnchor.EndOpen at -buttonPx * end.size
                if (endFull) RowAnchor.EndFull at -widthPx
            }
        }
        // The current target is kept if the new anchors still contain it, otherwise the row falls
        // back to Closed, for example when end buttons go away while the row is at EndOpen.
        val target = if (anchors.hasPositionFor(state.targetValue)) state.targetValue else RowAnchor.Closed
        state.updateAnchors(anchors, target)
    }

    // The row is armed when the offset passes fullThreshold on the visible side: at width 1000 px
    // with one 176 px button the threshold is 176 + 824 × 0.4 = 505.6 px. A NaN offset before
    // anchors exist counts as 0, which is read as the end side.
    val armed by remember {
        derivedStateOf {
            val offset = state.offset.takeIf { !it.isNaN() } ?: 0f
            val buttons = if (offset > 0f) currentStart.value else currentEnd.value
            val allowed = if (offset > 0f) {
                fullStart && currentStart.value.firstOrNull()?.allowFullSwipe == true
            } else {
                fullEnd && currentEnd.value.firstOrNull()?.allowFullSwipe == true
            }
            allowed && buttons.isNotEmpty() && widthPx > 0f &&
                kotlin.math.abs(offset) > fullThreshold(buttonPx * buttons.size, widthPx)
        }
    }

    LaunchedEffect(state) {
        // drop(1) skips the first emitted value, so the haptic fires only when the threshold is
        // crossed, in either direction.
        snapshotFlow { armed }
            .distinctUntilChanged()
            .drop(1)
            .collect { haptics.performHapticFeedback(HapticFeedbackType.LongPress) }
    }

    LaunchedEffect(state) {
        // The row takes openKey as soon as a drag targets any open anchor, before the drag
        // settles.
        snapshotFlow { state.targetValue }.collect { target ->
            if (target != RowAnchor.Closed) rows.openKey = key
        }
    }

    // A running animation is not interrupted, and a row already at Closed does nothing.
    LaunchedEffect(rows.openKey) {
        // Открылась другая строка: эту закрываем.
        if (rows.openKey != key && state.currentValue != RowAnchor.Closed && !state.isAnimationRunning) {
            state.animateTo(RowAnchor.Closed)
        }
    }

    LaunchedEffect(enabled) {
        // Отключённая строка закрывается.
        if (!enabled && state.currentValue != RowAnchor.Closed) state.animateTo(RowAnchor.Closed)
    }

    // The side's first button is chosen from settledValue, so it is picked only after the row
    // comes to rest at a full anchor.
    LaunchedEffect(state) {
        // Полный свайп запускает первое действие стороны и закрывает строку.
        snapshotFlow { state.settledValue }.collect { anchor ->
            val button = when (anchor) {
                RowAnchor.StartFull -> currentStart.value.firstOrNull()
                RowAnchor.EndFull -> currentEnd.value.firstOrNull()
                else -> null
            }
            // The row clears openKey only if it owns it, so it cannot wipe a claim made by another
            // row.
            if (anchor == RowAnchor.Closed && rows.openKey == key) rows.openKey = null
            if (button != null) {
                if (rows.openKey == key) rows.openKey = null
                // animateTo suspends until the row is back at Closed, so onClick runs after the
                // close finishes.
                state.animateTo(RowAnchor.Closed)
                button.onClick()
            }
        }
    }

    // To move on to the next anchor, a drag must cover 40% of the gap: from Closed to a 176 px
    // StartOpen, that is 70.4 px.
    val flingBehavior = AnchoredDraggableDefaults.flingBehavior(
        state = state,
        positionalThreshold = { distance -> distance * FULL_FRACTION },
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 500f),
    )

    // Taps and accessibility actions both go through here. The close runs in its own coroutine, so
    // onClick runs at once without waiting for the row to close.
    fun press(button: SwipeButton) {
        if (rows.openKey == key) rows.openKey = null
        scope.launch { state.animateTo(RowAnchor.Closed) }
        button.onClick()
    }

    Box(
        modifier = modifier
            .onSizeChanged { widthPx = it.width.toFloat() }
            .clipToBounds()
            .semantics {
                // Every button is also offered as a custom accessibility action, so it can be
                // reached without swiping.
                val actions = start + end
                customActions = actions.map { button ->
                    CustomAccessibilityAction(button.label) {
                        press(button)
                        true
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The offset is read during composition, so the button layer recomposes each time the drag
        // moves.
        val openValue = state.offset.takeIf { !it.isNaN() } ?: 0f
        when {
            // A 0.5 px dead zone keeps the layer out of composition while the row is closed or
            // left with a rounding remainder.
            openValue > 0.5f -> ActionsLayer(
                buttons = start,
                revealed = openValue,
                armed = armed,
                fromStart = true,
                onTap = ::press,
                modifier = Modifier.matchParentSize(),
            )
            openValue < -0.5f -> ActionsLayer(
                buttons = end,
                revealed = -openValue,
                armed = armed,
                fromStart = false,
                onTap = ::press,
                modifier = Modifier.matchParentSize(),
            )
        }

        // The content is moved in the layout phase through the lambda offset. Its background
        // covers the buttons beneath, and dragging stays off until a width has been measured.
        Box(
            // Строка рисуется поверх кнопок.
            modifier = Modifier
                .offset { IntOffset(openValue.roundToInt(), 0) }
                .background(background)
                .anchoredDraggable(
                    state = state,
                    orientation = Orientation.Horizontal,
                    enabled = enabled && widthPx > 0f,
                    flingBehavior = flingBehavior,
                ),
        ) { content() }
    }
}

private val ButtonWidth = 88.dp

/**
 * The same fraction sets both the fling positional threshold and how far past the buttons a full
 * swipe must go.
 */
const val FULL_FRACTION = 0.4f

/**
 * The full-swipe point lies 40% of the way from the fully shown buttons to the row width.
 */
internal fun fullThreshold(revealPx: Float, widthPx: Float): Float =
    revealPx + (widthPx - revealPx) * FULL_FRACTION

@Composable
private fun ActionsLayer(
    buttons: List<SwipeButton>,
    revealed: Float,
    armed: Boolean,
    fromStart: Boolean,
    onTap: (SwipeButton) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing, which also guards the division by buttons.size below.
    if (buttons.isEmpty()) return
    val density = LocalDensity.current
    // expand moves between 0 and 1 over 180 ms when armed changes, so the first button grows
    // smoothly instead of jumping.
    val expand by animateFloatAsState(
        targetValue = if (armed) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "expand",
    )
    // Worked example: with 300 px revealed and two buttons, minimum is 150. At expand 0 both
    // buttons are 150 wide, and at expand 1 the first is 300 and the other is 0.
    val minimum = revealed / buttons.size
    val growing = minimum + (revealed - minimum) * expand
    val shrinking = minimum * (1f - expand)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.fillMaxHeight().align(if (fromStart) Alignment.CenterStart else Alignment.CenterEnd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The end side is reversed, so with CenterStart or CenterEnd alignment the first
            // button always sits at the outer edge of the row.
            val rightward = if (fromStart) buttons else buttons.reversed()
            rightward.forEach { button ->
                val isFirst = button === buttons.first()
                val widthDp = with(density) { (if (isFirst) growing else shrinking).toDp() }
                // While armed, the first button's icon and label stick to its inner edge, next to
                // the sliding content.
                val contentAlignment = when {
                    isFirst && armed && fromStart -> Alignment.CenterEnd
                    isFirst && armed -> Alignment.CenterStart
                    else -> Alignment.Center
                }
                ActionButton(button, widthDp, contentAlignment) { onTap(button) }
            }
        }
    }
}

@Composable
private fun ActionButton(
    button: SwipeButton,
    width: Dp,
    contentAlignment: Alignment,
    onClick: () -> Unit,
) {
    // The Box can get narrower than its requiredWidth column, and clipToBounds cuts off the
    // overflow, so the label does not reflow while the button shrinks.
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .padding(horizontal = 3.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(50))
            .background(button.color)
            .clipToBounds()
            .clickable(onClickLabel = button.label, role = Role.Button, onClick = onClick),
        contentAlignment = contentAlignment,
    ) {
        Column(
            modifier = Modifier.requiredWidth(ButtonWidth).padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(button.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
            Spacer(Modifier.height(2.dp))
            // Two lines with automatic hyphenation and the soft hyphens from softHyphens let long
            // labels wrap inside the fixed 88 dp slot.
            Text(
                text = softHyphens(button.displayLabel),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium.copy(
                    lineBreak = LineBreak.Paragraph,
                    hyphens = Hyphens.Auto,
                ),
            )
        }
    }
}

/**
 * Soft hyphens (U+00AD) are placed at fixed points in four known labels so they can break inside a
 * word, and any other label is returned unchanged.
 */
internal fun softHyphens(label: String): String = when (label) {
    "Прочитано" -> "Прочи\u00ADтано"
    "Непрочитанное" -> "Непро\u00ADчитан\u00ADное"
    "Закрепить" -> "Закре\u00ADпить"
    "Открепить" -> "Откре\u00ADпить"
    else -> label
}
