package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.SmallFloatingActionButton
import ru.garsario.garsario.ui.motion.Surface

/** Индикатор загрузки сообщений. */
@Composable
fun LatestMessagesLoader(modifier: Modifier = Modifier) {
    // A 32dp size with a 16dp corner radius makes the surface a circle.
    Surface(
        modifier = modifier
            .size(32.dp)
            .semantics { contentDescription = "Загружаем сообщения" },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
    ) {
        // 7dp padding on each side leaves an 18dp spinner inside the 32dp surface.
        CircularProgressIndicator(
            modifier = Modifier.padding(7.dp),
            strokeWidth = 2.dp,
        )
    }
}

// ── Прилипшая дата ────────────────────────────────────────────────────────────

@Composable
private fun StickyDay(
    rows: List<ChatRow>,
    listState: LazyListState,
    selecting: Boolean,
    actions: BubbleActions,
) {
    // Наибольший индекс среди видимых айтемов, -1 если видимых нет.
    val firstVisible by remember(listState) {
        // Readers recompose only when this index changes, not on each layout pass.
        derivedStateOf {
            listState.layoutInfo.visibleItemsInfo.maxOfOrNull { it.index } ?: -1
        }
    }
    // The day lookup reruns only when the rows or the index change.
    val day = remember(rows, firstVisible) { ChatFeed.stickyDayFor(rows, firstVisible) }
    // When stickyDayFor gives null, no header is drawn.
    day ?: return
    DayHeader(day, selecting, actions, Modifier.padding(top = 2.dp))
}

// ── Кнопка «вниз» ─────────────────────────────────────────────────────────────

/**
 * Кнопка возврата к новым сообщениям: появляется, когда лента прокручена
 * достаточно далеко от низа, а при [newCount] > 0 показывает счётчик.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScrollDownButton(
    listState: androidx.compose.foundation.lazy.LazyListState,
    newCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Минимальное расстояние от низа; порог — больший из него и 0.6 высоты вьюпорта.
    val awayPx = with(LocalDensity.current) { 300.dp.toPx() }
    // derivedStateOf recomposes only when the Boolean flips, not on every scroll frame.
    val visible by remember(listState) {
        derivedStateOf {
            scrollDownAway(
                listState.layoutInfo,
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                awayPx,
            )
        }
    }
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn() + scaleIn(),
        exit = fadeOut() + scaleOut(),
    ) {
        BadgedBox(
            badge = {
                if (newCount > 0) {
                    // Counts above 99 show as "99+" so the badge keeps a bounded width.
                    Badge { Text(if (newCount > 99) "99+" else "$newCount") }
                }
            },
        ) {
            SmallFloatingActionButton(
                onClick = onClick,
                modifier = Modifier
                    .size(48.dp)
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant,
                        shape = FloatingActionButtonDefaults.smallShape,
                    ),
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.primary,
            ) {
                // The spoken description carries the count only when there are new messages.
                Icon(
                    XionIcons.ExpandMore,
                    contentDescription = if (newCount > 0) "Вниз, к новым сообщениям: $newCount" else "Вниз, к новым сообщениям",
                )
            }
        }
    }
}

/**
 * Уехала ли лента от низа дальше порога: пройденное расстояние оценивается как
 * [firstIndex] средних высот видимых айтемов плюс [firstOffset]; порог — больший
 * из [minAwayPx] и 0.6 высоты вьюпорта.
 */
fun scrollDownAway(
    info: LazyListLayoutInfo,
    firstIndex: Int,
    firstOffset: Int,
    minAwayPx: Float,
): Boolean {
    val viewport = info.viewportEndOffset - info.viewportStartOffset
    val items = info.visibleItemsInfo
    // With no visible items the average is 0, so only firstOffset counts toward the distance.
    val avgSize = if (items.isEmpty()) 0f else items.sumOf { it.size }.toFloat() / items.size
    // Estimated distance from the bottom. Example: firstIndex 10, average height 80 px and offset
    // 40 give 10 × 80 + 40 = 840 px.
    val scrolledAway = firstIndex * avgSize + firstOffset
    // Example: at density 2, 300.dp is 600 px, and a 1200 px viewport gives 720 px, so the
    // threshold is 720 and 840 px counts as away.
    val threshold = maxOf(minAwayPx, viewport * 0.6f)
    return scrolledAway > threshold
}
