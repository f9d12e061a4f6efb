/*
 * Limits a Material3 date picker to an inclusive LocalDate range by turning each candidate's UTC
 * milliseconds into a date and comparing that date with both bounds.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.material3.SelectableDates

import java.time.LocalDate

import ru.garsario.garsario.feature.auth.ui.pickerMillisToDate

/**
 * Allows picking dates within [first]..[last] only.
 */
internal class RangeSelectableDates(
    private val first: LocalDate,
    private val last: LocalDate,
) : SelectableDates {

    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        val date = pickerMillisToDate(utcTimeMillis)
        // Both bounds are inclusive, so first and last can be picked themselves.
        return !date.isBefore(first) && !date.isAfter(last)
    }

    /**
     * A year passes if the range touches it at all, and dates outside the range in the edge years
     * are still rejected by isSelectableDate.
     */
    override fun isSelectableYear(year: Int): Boolean = year in first.year..last.year
}
