/*
 * Shows two birth dialogs: a full Material3 calendar limited to dates from 1900 through today, and
 * a compact three-column grid of years. Dates go into the calendar as UTC-midnight milliseconds
 * and come back through the matching converter, so a picked day returns the same LocalDate. Each
 * dialog reports through onPicked or onDismiss. All labels come from Strings and are drawn by
 * PlainText.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.TextButton

// Нижняя граница выбора (включительно); верхняя — сегодня, см. `isSelectableDate/Year` ниже.
private const val FIRST_YEAR = 1900

/** Полный календарь Material3 для даты рождения. Нижняя граница 1900,
 *  верхняя — сегодня. */
@Composable
fun KinBirthDateDialog(
    initial: LocalDate,
    today: LocalDate,
    onPicked: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered per today, so the bounds move when the day changes. A date passes only if its
    // year is at least 1900 and it is not after today; with today 2024-05-10, both 2024-05-11 and
    // 1899-12-31 are rejected.
    val selectable = remember(today) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val d = utcTimeMillis.pickerMillisToDate()
                return d.year >= FIRST_YEAR && !d.isAfter(today)
            }

            /**
             * Uses the same inclusive range as yearRange below, so the year list and the day check
             * agree.
             */
            override fun isSelectableYear(year: Int): Boolean = year in FIRST_YEAR..today.year
        }
    }
    // The initial selection goes through toPickerMillis, which puts it at UTC midnight as the
    // picker expects.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial.toPickerMillis(),
        yearRange = FIRST_YEAR..today.year,
        selectableDates = selectable,
    )
    // Confirm reads selectedDateMillis. When no day is selected (null), confirm behaves like
    // cancel and never calls onPicked with an empty value.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val millis = state.selectedDateMillis
                    if (millis != null) onPicked(millis.pickerMillisToDate()) else onDismiss()
                },
            ) { PlainText(Strings.kinBirthPick) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { PlainText(Strings.kinBirthCancel) }
        },
    ) {
        DatePicker(
            state = state,
            title = { PlainText(Strings.kinBirthDateTitle) },
        )
    }
}

/** Компактный пикер «только год» в виде сетки. */
@Composable
fun KinBirthYearDialog(
    initialYear: Int,
    today: LocalDate,
    onPicked: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Inclusive list from 1900 to the current year, rebuilt only when the year changes; for 2024
    // it holds 125 entries.
    val years = remember(today.year) { (FIRST_YEAR..today.year).toList() }
    // Six items make two rows of three. For 1990 at index 90, the grid opens at index 84 (1984). A
    // year missing from the list gives -1 - 6 = -7, which is clamped to 0, so the grid opens at
    // 1900.
    val gridState = rememberLazyGridState(
        // Начинаем на два ряда выше исходного года, чтобы он был виден сразу.
        initialFirstVisibleItemIndex = (years.indexOf(initialYear) - 6).coerceAtLeast(0),
    )
    // The confirm slot holds only the cancel action; a year is chosen by tapping its cell.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { PlainText(Strings.kinBirthCancel) }
        },
        title = { PlainText(Strings.kinBirthYearTitle) },
        text = {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                state = gridState,
                modifier = Modifier.heightIn(max = 300.dp).selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by the year value keeps cells stable. Only initialYear is marked
                // selected, and both the button and the selectable modifier call onPicked for that
                // year.
                items(years, key = { it }) { year ->
                    val onClick = { onPicked(year) }
                    TextButton(
                        onClick = onClick,
                        modifier = Modifier.selectable(selected = year == initialYear, onClick = onClick),
                    ) { PlainText(year.toString()) }
                }
            }
        },
    )
}

// DatePicker живёт в календаре UTC-полуночи; переводим явно в UTC в обе стороны,
// чтобы дата не съезжала на день по часовому поясу.
private fun LocalDate.toPickerMillis(): Long = atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Reads the instant in UTC and drops the time of day, so any millisecond within a UTC day maps to
 * that date.
 */
private fun Long.pickerMillisToDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

/** Подписи диалогов выбора даты и года рождения. */
internal object Strings {
    const val kinBirthPick = "ОК"
    const val kinBirthCancel = "Отмена"
    const val kinBirthDateTitle = "Дата рождения"
    const val kinBirthYearTitle = "Год рождения"
}

/**
 * Plain Text with default styling, shared by all dialog labels.
 */
@Composable
internal fun PlainText(text: String) = Text(text)
