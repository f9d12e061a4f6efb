package ru.garsario.garsario.feature.events.ui

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import ru.garsario.garsario.core.util.PluralForms
import ru.garsario.garsario.core.util.RuDateFormat
import ru.garsario.garsario.feature.events.data.FamilyEvent

/**
 * Расчёты сетки календаря вне Compose.
 *
 * Модель: пейджер от [FIRST_MONTH] до [lastMonth], шаг в месяц, линейно.
 */
object CalendarGrid {
    /** Первый месяц пейджера — 2020-01. */
    val FIRST_MONTH: YearMonth = YearMonth.of(2020, 1)

    /** Последний: сегодня + 10 лет, но не раньше 2035-12. */
    fun lastMonth(today: LocalDate): YearMonth =
        maxOf(YearMonth.of(2035, 12), YearMonth.from(today).plusYears(10))

    /** Количество страниц пейджера между границами. */
    fun monthCount(last: YearMonth): Int = indexOf(last) + 1

    /**
     * Inverse of indexOf: 0 is 2020-01.
     */
    fun monthAt(i: Int): YearMonth = FIRST_MONTH.plusMonths(i.toLong())

    /**
     * Months since 2020-01, so 2020-03 gives 2. Months before 2020-01 give a negative value.
     */
    fun indexOf(month: YearMonth): Int = ChronoUnit.MONTHS.between(FIRST_MONTH, month).toInt()

    /** Линейная страница под месяц, зажатая в диапазон — на случай «сегодня» вне границ. */
    fun pageOf(month: YearMonth, last: YearMonth): Int = indexOf(month).coerceIn(0, indexOf(last))

    /** Сетка месяца: недели по 7 дней, понедельник первым; крайние дни — соседних месяцев. */
    fun weeks(month: YearMonth): List<List<LocalDate>> {
        val first = month.atDay(1)
        // Steps back to the Monday on or before the 1st. A month starting on Wednesday (value 3)
        // goes back 2 days.
        val start = first.minusDays((first.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
        val last = month.atEndOfMonth()
        // Steps forward to the Sunday on or after the last day of the month.
        val end = last.plusDays((DayOfWeek.SUNDAY.value - last.dayOfWeek.value).toLong())
        // Counts inclusively from Monday to Sunday, so it is always a multiple of 7 and days / 7
        // loses nothing. February 2021 gives 28 days, which is 4 rows.
        val days = ChronoUnit.DAYS.between(start, end).toInt() + 1
        return (0 until days / 7).map { w -> (0 until 7).map { d -> start.plusDays((w * 7 + d).toLong()) } }
    }

    /** Дни недели заголовка, от понедельника. */
    val WEEK: List<DayOfWeek> = listOf(
        DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY,
    )

    /**
     * События по дню — по дате старта в заданном часовом поясе. Внутри дня — по времени.
     */
    fun byDay(events: List<FamilyEvent>, zone: ZoneId = ZoneId.systemDefault()): Map<LocalDate, List<FamilyEvent>> =
        events.groupBy { it.startsAt.atZone(zone).toLocalDate() }
            .mapValues { (_, day) -> day.sortedBy { it.startsAt } }

    /** Не больше этого в полосе меток. */
    const val MAX_MARKERS = 4

    /**
     * Сколько меток показать под числом — по одной на событие, не больше [MAX_MARKERS].
     */
    fun markers(count: Int): Int = count.coerceIn(0, MAX_MARKERS)

    private val DAY_FOR_SPEECH = RuDateFormat("d MMMM, EEEE")
    private val EVENTS_WORD = PluralForms("мероприятие", "мероприятия", "мероприятий")

    /** Описание дня для озвучки TalkBack. */
    fun daySpeech(day: LocalDate, today: LocalDate, eventCount: Int): String = buildString {
        append(DAY_FOR_SPEECH.format(day))
        if (day == today) append(". Сегодня")
        // Zero events adds nothing, so an empty day is read as just the date.
        if (eventCount > 0) append(". ").append(EVENTS_WORD.count(eventCount))
    }
}
