package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.LiveRegionMode
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.garsario.garsario.ui.avatar.UserAvatar
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

// Пузырь с хвостом — один замкнутый контур (тело + хвост), чтобы заливка и обводка шли
// по одному пути. Чужой пузырь получается отзеркаливанием координат X внутри bubblePath.

/** Радиус скругления тела пузыря (dp). */
internal val BUBBLE_RADIUS = 18.dp

/** Ширина «языка» хвоста (dp). */
internal val TAIL_WIDTH = 7.dp

/** Коэффициент аппроксимации четверти окружности кубической кривой Безье. */
private const val ARC_K = 0.5523f

/**
 * Контур пузыря с хвостом — одна замкнутая кривая, которую и заливают, и обводят.
 *
 * @param w полная ширина, включая место под хвост
 * @param h высота пузыря
 * @param radius радиус скругления тела (px), ограничивается половиной высоты и ширины тела
 * @param tailW ширина «языка» хвоста (px)
 * @param dp плотность экрана (px на 1 dp)
 * @param mine true → хвост у правого края, иначе контур зеркалится по X
 * @param tail рисовать ли хвост. false — нижний угол тела скруглён, как остальные;
 *   ширина пузыря при этом та же.
 */
internal fun bubblePath(w: Float, h: Float, radius: Float, tailW: Float, dp: Float, mine: Boolean, tail: Boolean): Path {
    val bodyW = w - tailW                              // тело без «языка» хвоста
    // The radius is capped at half the height and half the body width, and never goes below 0 even
    // when w is smaller than tailW. For example, radius 54, h 40 and bodyW 200 give r = 20.
    val r = minOf(radius, minOf(h / 2f, bodyW / 2f)).coerceAtLeast(0f)
    val p = Path()
    // For the other side, every X becomes w − v, so the body spans tailW…w and the tail tip lands
    // at x = 0.
    fun x(v: Float) = if (mine) v else w - v
    fun move(px: Float, py: Float) = p.moveTo(x(px), py)
    fun line(px: Float, py: Float) = p.lineTo(x(px), py)
    fun cubic(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) =
        p.cubicTo(x(x1), y1, x(x2), y2, x(x3), y3)
    // Скруглённый угол от (x0, y0) к (x1, y1) с вершиной в (cx, cy).
    fun corner(x0: Float, y0: Float, cx: Float, cy: Float, x1: Float, y1: Float) = cubic(
        x0 + (cx - x0) * ARC_K, y0 + (cy - y0) * ARC_K,
        x1 + (cx - x1) * ARC_K, y1 + (cy - y1) * ARC_K,
        x1, y1,
    )
    // The path starts where the top-left corner ends, so that closing corner returns exactly to
    // the start point.
    move(r, 0f)                                       // старт: после левого-верхнего скругления
    line(bodyW - r, 0f)                               // верхняя грань
    corner(bodyW - r, 0f, bodyW, 0f, bodyW, r)        // правый-верх
    if (tail) {
        // The tail zone is capped at h − r, so the straight right edge never starts above the end
        // of the top-right corner. For example, dp 3, h 100 and r 54 give min(48, 46) = 46.
        val tailTop = minOf(16f * dp, h - r).coerceAtLeast(0f)  // высота зоны хвоста
        line(bodyW, h - tailTop)                      // правая грань тела
        cubic(                                        // изгиб к кончику хвоста
            bodyW, h - tailTop * 0.3f,
            bodyW + tailW * 0.3f, h - dp * 0.6f,
            w, h,
        )
        // The tail comes back to the bottom edge one tailW to the left of the body's right edge.
        cubic(                                        // возвращение к нижней грани
            w - tailW * 0.6f, h + dp * 0.2f,
            bodyW - tailW * 0.2f, h - dp * 0.4f,
            bodyW - tailW, h,
        )
    } else {
        line(bodyW, h - r)                            // правая грань тела
        corner(bodyW, h - r, bodyW, h, bodyW - r, h)  // правый-низ
    }
    line(r, h)                                        // нижняя грань
    corner(r, h, 0f, h, 0f, h - r)                    // левый-низ
    line(0f, r)                                       // левая грань
    corner(0f, r, 0f, 0f, r, 0f)                      // левый-верх
    p.close()
    return p
}

/**
 * Текст с меткой (время/статус). Раскладку делает [TextWithMetaPolicy]; результат
 * раскладки текста передаётся ей через общий массив.
 */
@Composable
internal fun TextWithMeta(
    text: @Composable (onTextLayout: (TextLayoutResult) -> Unit) -> Unit,
    meta: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    gap: Dp = 8.dp,
) {
    // The same array lives across recompositions. The text callback writes into slot 0 and the
    // policy reads it while measuring, even after a new gap creates a new policy.
    val layouts = remember { arrayOfNulls<TextLayoutResult>(1) }
    val measure = remember(gap) { TextWithMetaPolicy(layouts, gap) }
    Layout(
        content = {
            text { layouts[0] = it }
            meta()
        },
        modifier = modifier,
        measurePolicy = measure,
    )
}

/** Правый край последней строки текста (px, с округлением вверх); 0 для пустого текста. */
internal fun lastLineRight(tl: TextLayoutResult): Int = when {
    // Empty text has no lines, and asking for line −1 would be out of range.
    tl.lineCount == 0 -> 0
    else -> ceil(tl.getLineRight(tl.lineCount - 1)).toInt()
}

/**
 * Где встаёт метка и итоговый размер узла. Если последняя строка не RTL и метка с зазором
 * помещается после неё в [maxWidth] — метка в конце последней строки (опущенная на [drop]),
 * иначе — под текстом.
 */
internal fun metaPlacement(
    textWidth: Int,
    textHeight: Int,
    lastLineRight: Int,
    lastLineRtl: Boolean,
    metaWidth: Int,
    metaHeight: Int,
    maxWidth: Int,
    gap: Int,
    drop: Int,
): MetaPlacement {
    // For example, lastLineRight 120, gap 16 and metaWidth 40 give 176. With maxWidth 200 the meta
    // fits inline and the width is max(textWidth, 176).
    val inlineRight = lastLineRight + gap + metaWidth
    // On an RTL last line the right edge is not where the text ends, so the meta always goes
    // below.
    if (!lastLineRtl && inlineRight <= maxWidth) {
        val width = maxOf(textWidth, inlineRight)
        // The meta bottom aligns with the text bottom, then moves down by drop. It is clamped at 0
        // when the meta is taller than the text. For example, text 40, meta 16 and drop 4 give
        // metaY 28 and height 44.
        val metaY = maxOf(0, textHeight - metaHeight + drop)
        return MetaPlacement(width, maxOf(textHeight, metaHeight + metaY), metaY, true)
    }
    // Stacked layout: the meta starts right under the text and the heights add up.
    return MetaPlacement(maxOf(textWidth, metaWidth), metaHeight + textHeight, textHeight, false)
}

/** Свайп вправо для ответа: за порогом — хаптик, при отпускании вызывается [onReply]. */
@Composable
internal fun SwipeToReply(
    enabled: Boolean,
    onReply: () -> Unit,
    content: @Composable () -> Unit,
) {
    // When disabled, there is no gesture layer and no reply icon.
    if (!enabled) {
        content()
        return
    }
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // The handler is remembered once, so it reads the latest onReply through this state instead of
    // capturing the first one.
    val click = rememberUpdatedState(onReply)
    val armed = remember { mutableStateOf(false) }
    val handler = remember(scope, offset, click, haptics) {
        PointerInputEventHandler {
            val threshold = 80.dp.toPx()      // максимальный сдвиг
            val rubberFrom = 56.dp.toPx()     // с этого сдвига — «резина», хаптик и готовность к ответу
            detectHorizontalDragGestures(
                onDragEnd = {
                    val fire = armed.value
                    armed.value = false
                    scope.launch { offset.animateTo(0f, spring(dampingRatio = 0.7f)) }
                    if (fire) click.value()
                },
                onDragCancel = { armed.value = false; scope.launch { offset.snapTo(0f) } },
            ) { change, dragAmount ->
                val cur = offset.targetValue
                // Сдвиг влево клампится в 0, вправо — в threshold.
                val target = (cur + dragAmount * if (cur > rubberFrom) 0.35f else 1f).coerceIn(0f, threshold)
                // The change is consumed only when the offset actually moves. A leftward drag at 0
                // or a drag past the cap stays unconsumed for other handlers.
                if (target != cur) {
                    change.consume()
                    // cur is the target of the previous step, so each step builds on it even when
                    // the previous short tween has not finished yet.
                    scope.launch { offset.animateTo(target, tween(if (target > rubberFrom) 70 else 90, easing = LinearOutSlowInEasing)) }
                }
                // The haptic fires only on the transition into the armed state. Dropping back
                // below 56dp disarms, so releasing there does not reply, and crossing again
                // vibrates again.
                if (!armed.value && target >= rubberFrom) {
                    armed.value = true
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                } else if (armed.value && target < rubberFrom) {
                    armed.value = false
                }
            }
        }
    }
    // The icon comes first, so the shifted content draws over it and uncovers it as it moves.
    Box(modifier = Modifier.pointerInput(Unit, handler), contentAlignment = Alignment.TopStart) {
        // Иконка ответа у старта строки проявляется и растёт по мере сдвига.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 14.dp)
                .size(32.dp)
                .graphicsLayer {
                    // Progress reaches 1 at 56dp, the same point where the gesture arms. For
                    // example, at 28dp the alpha is 0.5 and the scale is 0.8. The offset is read
                    // here, so only the layer redraws.
                    val progress = (offset.value / 56.dp.toPx()).coerceIn(0f, 1f)
                    alpha = progress
                    val scale = 0.6f + progress * 0.4f
                    scaleX = scale
                    scaleY = scale
                }
                .background(Color.Black.copy(alpha = 0.22f), CircleShape)
                // Индикатор скрыт от служб доступности.
                .clearAndSetSemantics { },
            contentAlignment = Alignment.Center,
        ) {
            Icon(XionIcons.replyOutlined, null, Modifier.size(20.dp), tint = Color.White)
        }
        // The offset is read inside the lambda during layout, so dragging does not recompose
        // content.
        Box(
            modifier = Modifier.offset { IntOffset(offset.value.roundToInt(), 0) },
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/** Круглая кнопка «Переслать». */
@Composable
internal fun MediaForwardButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.28f))
            .clickable(onClickLabel = "Переслать", onClick = onClick)
            .semantics { contentDescription = "Переслать" },
        contentAlignment = Alignment.Center,
    ) {
        // The button carries its own description, so the icon has none and is not read twice.
        Icon(XionIcons.forward, null, Modifier.size(20.dp), tint = Color.White)
    }
}

/**
 * Индикатор набора: тот же пузырь, что у чужого сообщения (otherBackground/otherBorder),
 * с анимированными точками.
 */
@Composable
internal fun TypingRow(row: ChatRow.Typing, colors: BubbleColors, group: Boolean) {
    // Последний непустой список печатающих: держим его, пока AnimatedVisibility доигрывает выход.
    val typers = remember { mutableStateOf(row.typers) }
    // The list is only replaced while non-empty, so when typing stops the old names stay on screen
    // until the exit animation ends.
    if (row.typers.isNotEmpty() && row.typers != typers.value) typers.value = row.typers
    Column(
        modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(1.dp))
        AnimatedVisibility(
            visible = row.typers.isNotEmpty(),
            enter = expandVertically(
                animationSpec = tween(220), expandFrom = Alignment.Bottom,
            ) + fadeIn(tween(220), initialAlpha = 0f),
            exit = shrinkVertically(
                animationSpec = tween(200), shrinkTowards = Alignment.Bottom,
            ) + fadeOut(tween(160), targetAlpha = 0f),
        ) {
        val typer = typers.value.firstOrNull()
        val s = ChatSocketEvents
            .typingLabel(typers.value.map { TypingSignal(true, it.name, it.userId) }, !group)
            ?: "печатает…"
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, start = 12.dp, end = 12.dp, bottom = 0.dp)
                // Подпись набора озвучивается как вежливая live-region.
                .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite; contentDescription = s },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // В группе слева показывается аватар первого печатающего.
            if (group && typer != null) {
                UserAvatar(
                    url = typer.avatarUrl, name = typer.name,
                    modifier = Modifier.padding(end = 6.dp), size = 32.dp,
                    userId = typer.userId,
                )
            }
            Box(
                modifier = Modifier
                    .clip(BubbleShape(mine = false, tail = true))
                    .background(colors.otherBackground)
                    .border(1.dp, colors.otherBorder, BubbleShape(mine = false, tail = true))
                    .padding(start = TAIL_WIDTH + 12.dp, end = 14.dp, top = 8.dp, bottom = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    // В группе над точками — имя печатающего или список имён, если их несколько.
                    if (group && typer != null && typer.name.isNotEmpty()) {
                        Text(
                            text = if (typers.value.size > 1) s.removeSuffix(" печатают…") else typer.name,
                            style = MaterialTheme.typography.labelMedium, color = colors.otherAccent,
                            fontWeight = FontWeight.SemiBold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                    TypingDots(colors.otherMeta, Modifier.padding(top = 2.dp))
                }
            }
        }
        }
    }
}

/** Три точки, пульсирующие по очереди (волной). */
@Composable
internal fun TypingDots(color: Color, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "typing")
    // Одна бесконечная фаза 0→1; у каждой точки свой сдвиг фазы на 0.2.
    val phase by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1200, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "phase",
    )
    Row(modifier = modifier.height(14.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            val p = typingDotBump(phase, i)
            Box(
                Modifier
                    .size(8.dp)
                    .graphicsLayer {
                        // The lift is at most 3dp and the alpha runs from 0.4 to 1 with the bump.
                        translationY = -p * 3.dp.toPx()
                        alpha = 0.4f + 0.6f * p
                    }
                    .background(color, CircleShape),
            )
        }
    }
}

/** Подъём точки: в первые 0.4 своей фазы растёт 0→1→0, в остальное время точка в покое (0). */
internal fun typingDotBump(phase: Float, index: Int): Float {
    // Each dot starts 0.2 later. Dot 0 is active over 0–0.4, dot 1 over 0.2–0.6 and dot 2 over
    // 0.4–0.8 of the 1200 ms cycle. All three rest during 0.8–1.
    val shift = index * 0.2f
    var local = phase - shift                      // фаза точки
    // A negative phase wraps into 0…1, so the last dot's bump can continue across the cycle
    // restart.
    if (local < 0f) local += 1f
    if (local > 0.4f) return 0f                    // покой
    val u = (local / 0.4f) * 2f - 1f               // −1…1 через центр
    // This is a parabola with its peak of 1 at local 0.2. For example, phase 0.3 on dot 1 gives
    // local 0.1, u −0.5 and a bump of 0.75.
    return (1f - u * u).coerceIn(0f, 1f)
}
