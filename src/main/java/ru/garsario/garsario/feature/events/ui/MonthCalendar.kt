/*
 * Renders a swipeable month calendar in Compose. MonthCalendar gets the visible month from the
 * caller's PagerState through CalendarGrid.monthAt and sizes the day circles from the font scale.
 * It then lays out a title row, a weekday row and a HorizontalPager whose pages each build their
 * own weeks from CalendarGrid.weeks. DayCell draws each day, picking colours from selection, today
 * and month membership, and exposes one merged accessibility node. Taps reach the caller through
 * onDayClick, and the month changes only by scrolling the shared pager state, from the arrows,
 * swipes or taps on adjacent-month days.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.ui.icons.XionIcons

/**
 * Месячный календарь: заголовок с переключением месяцев, строка дней недели и
 * свайпаемые страницы-месяцы из [CalendarGrid].
 *
 * Диаметр круга дня — 36dp, умноженные на шкалу шрифта (не меньше 1), высота строки — круг + 16dp.
 * «Сегодня» — круг `primaryContainer`, «выбран» — круг `primary`.
 */
@Composable
fun MonthCalendar(
    pagerState: PagerState,
    today: LocalDate,
    selected: LocalDate?,
    eventCount: (LocalDate) -> Int,
    onDayClick: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Click handlers are not composable, so the suspending page animations are launched in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    val cs = MaterialTheme.colorScheme
    // Reading the pager's current page here makes the header and grid height recompose when the
    // page settles, and the arrow handlers scroll relative to this captured value.
    val currentPage = pagerState.currentPage
    val month = CalendarGrid.monthAt(currentPage)
    // Шкала шрифта; coerceAtLeast — круг не становится меньше базового.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Диаметр круга дня.
    val circle = 36.dp * fontScale
    // Высота строки = круг + место под отступ и маркеры.
    val cellHeight = circle + 16.dp
    // Example: fontScale 1.3 gives a 46.8dp circle and 62.8dp rows, while fontScale 0.85 is raised
    // to 1, giving 36dp and 52dp.
    Column(modifier = modifier.padding(horizontal = 6.dp, vertical = 8.dp)) {
        // Заголовок месяца: ‹ / › — соседние страницы-месяцы.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Uses the same chevron icon as the next button, passed with mirrored = true. It is
            // disabled on page 0, so the scroll never targets page -1.
            SectionIconButton(
                XionIcons.chevronRight, "Предыдущий месяц",
                { scope.launch { pagerState.animateScrollToPage(currentPage - 1) } },
                enabled = currentPage > 0,
                mirrored = true,
            )
            // Heading semantics let screen readers jump to the month title.
            Text(
                RuFormats.calendarMonthTitle(month),
                modifier = Modifier
                    .weight(1f)
                    .semantics(mergeDescendants = false) { heading() },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            // Disabled on the last page, so the target never reaches pageCount.
            SectionIconButton(
                XionIcons.chevronRight, "Следующий месяц",
                { scope.launch { pagerState.animateScrollToPage(currentPage + 1) } },
                enabled = currentPage < pagerState.pageCount - 1,
            )
        }

        // Строка дней недели «Пн … Вс» — декор, скрыт от a11y-дерева.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 2.dp)
                .clearAndSetSemantics {},
        ) {
            // Labels use weight(1f) like the day cells, so each label sits over its column as long
            // as weeks() yields days in WEEK order.
            CalendarGrid.WEEK.forEach { dow ->
                Text(
                    RuFormats.calendarWeekdayShort(dow),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                    color = cs.onSurfaceVariant,
                )
            }
        }

        // Высота пейджера = число строк текущего месяца, изменение анимируется.
        val gridHeight by animateDpAsState(cellHeight * CalendarGrid.weeks(month).size, label = "calendarHeight")
        // The height follows currentPage, not the page being dragged, so a neighbour with more
        // weeks is clipped until the animation catches up. Example: six weeks at 52dp animate to
        // 312dp, and five weeks to 260dp.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight)
                // Без этого край соседней страницы рисуется за границей высоты.
                .clipToBounds(),
            verticalAlignment = Alignment.Top,
        ) { page ->
            val pageMonth = CalendarGrid.monthAt(page)
            // With unbounded = true, a page keeps its natural height even while the animated pager
            // height is smaller, so rows stay at cellHeight instead of being squeezed.
            Column(modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true)) {
                CalendarGrid.weeks(pageMonth).forEach { week ->
                    Row(modifier = Modifier.fillMaxWidth().height(cellHeight)) {
                        week.forEach { day ->
                            val inMonth = YearMonth.from(day) == pageMonth
                            val isSelected = day == selected
                            // This is invoked during composition for every cell of every composed
                            // page, including padding days from adjacent months.
                            val count = eventCount(day)
                            DayCell(
                                day = day, inMonth = inMonth, today = today,
                                selected = isSelected, count = count,
                                circle = circle,
                                onClick = {
                                    onDayClick(day)
                                    // Тап по дню соседнего месяца — перелистываем на его страницу.
                                    if (YearMonth.from(day) != pageMonth) {
                                        // onDayClick has already run. The pager then animates to
                                        // the day's own month via CalendarGrid.indexOf, and the
                                        // next recomposition updates the header and height from
                                        // the new page.
                                        scope.launch {
                                            pagerState.animateScrollToPage(CalendarGrid.indexOf(YearMonth.from(day)))
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one day as a weighted column inside the week Row. The caller supplies inMonth and
 * selected, and isToday is derived here.
 */
@Composable
private fun RowScope.DayCell(
    day: LocalDate,
    inMonth: Boolean,
    today: LocalDate,
    selected: Boolean,
    count: Int,
    circle: Dp,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val isToday = day == today
    // Заливка круга: primary (выбран) / primaryContainer (сегодня) / прозрачный (остальное).
    val circleBg = when {
        selected -> cs.primary
        isToday -> cs.primaryContainer
        else -> Color.Transparent
    }
    // Text colour follows the same precedence as the fill, and only unselected, non-today days
    // from another month get outline.
    val fg = when {
        selected -> cs.onPrimary
        isToday -> cs.onPrimaryContainer
        inMonth -> cs.onSurface
        else -> cs.outline
    }
    val markerColor = if (inMonth) cs.primary else cs.outline
    // selectable supplies the selected state and button role. Merging with daySpeech replaces the
    // child number and dots with one spoken description.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .selectable(selected = selected, role = Role.Button, onClick = onClick)
            // Один узел с полной речью о дне вместо отдельных текстов и маркеров.
            .semantics(mergeDescendants = true) {
                contentDescription = CalendarGrid.daySpeech(day, today, count)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Круг с числом дня; собственная семантика текста убрана — её несёт клетка.
        Box(
            modifier = Modifier
                .widthIn(max = circle)
                .fillMaxWidth(0.94f)
                .aspectRatio(1f)
                .clip(CircleShape)
                .background(circleBg),
            contentAlignment = Alignment.Center,
        ) {
            // The circle is the smaller of circle and 94% of the cell width, made square by
            // aspectRatio. maxLines = 1 keeps two-digit numbers on one line when it shrinks.
            Text(
                text = day.dayOfMonth.toString(),
                modifier = Modifier.clearAndSetSemantics {},
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (selected || isToday) FontWeight.SemiBold else FontWeight.Normal,
                color = fg,
                maxLines = 1,
            )
        }
        // Маркеры-точки по числу событий; у дней другого месяца — приглушённый цвет.
        val markers = CalendarGrid.markers(count)
        // This 4dp spacer plus the 6dp marker row use 10dp of the 16dp added to cellHeight,
        // leaving a margin around a full-size circle.
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.height(6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // CalendarGrid.markers decides how many 5dp dots a count maps to. When it yields none,
            // the fixed 6dp row still reserves space, so circles stay aligned across days.
            repeat(markers) {
                Box(Modifier.size(5.dp).clip(CircleShape).background(markerColor))
            }
        }
    }
}
