/*
 * Restricts a Material 3 date picker to birth dates: years 1900 through today's year, with per-day
 * checks delegated to isBirthDateSelectable.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.material3.SelectableDates
import java.time.LocalDate

internal class BirthSelectableDates(
	private val today: LocalDate
) : SelectableDates {
	override fun isSelectableDate(utcTimeMillis: Long): Boolean =
		isBirthDateSelectable(utcTimeMillis, today)

	override fun isSelectableYear(year: Int): Boolean =
		year in 1900..today.year
}
