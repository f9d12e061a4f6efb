/*
 * Decides whether a daily dark period covers a given time, and finds when the period next starts
 * or ends.
 */
package ru.garsario.garsario.core.theme

import java.time.LocalDateTime
import java.time.LocalTime

/** Логика расписания тёмной темы. */
object DarkSchedule {
    fun isDark(now: LocalTime, from: LocalTime, to: LocalTime): Boolean {
        val current = now.withSecond(0).withNano(0)
        return when {
            from == to -> false
            // A start later than the end wraps past midnight: with 22:00 to 07:00, both 23:30 and
            // 06:00 are dark.
            from < to -> current >= from && current < to
            else -> current >= from || current < to
        }
    }

    fun nextChange(now: LocalDateTime, from: LocalTime, to: LocalTime): LocalDateTime {
        fun next(time: LocalTime): LocalDateTime = now.toLocalDate().atTime(time).let {
            // A boundary equal to now moves to tomorrow, so the result is strictly later.
            if (it.isAfter(now)) it else it.plusDays(1)
        }
        val start = next(from)
        val end = next(to)
        return if (start.isBefore(end)) start else end
    }
}
