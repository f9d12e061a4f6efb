/*
 * Restricts a Material date picker to past days: each candidate is read as a UTC calendar date and
 * checked against the year 1850 and the injected today.
 */
package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.material3.SelectableDates
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Selectable dates run from the year 1850 up to [today]. */
internal class PastDates(private val today: LocalDate) : SelectableDates {
    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        // Reading the millis in UTC keeps the picker's midnight values on their own calendar day.
        val d = Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate()
        return d.year >= 1850 && !d.isAfter(today)
    }

    override fun isSelectableYear(year: Int): Boolean = year in 1850..today.year
}
