/*
 * Builds the two birth-date pickers for the auth screens: a full calendar dialog and a year-only
 * grid dialog. Both limit choices to the years from 1900 through the year of `today`, and both
 * report a result only through `onPicked`. The calendar reads its result from the picker state
 * when OK is pressed. The year grid reports a year as soon as a cell is tapped, so its only button
 * is Cancel.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding

@Composable
internal fun BirthDateDialog(
    initial: LocalDate,
    today: LocalDate,
    colors: AuthColors,
    onPicked: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The `BirthSelectableDates` instance is remembered per `today`, so it is rebuilt only when
    // the date changes.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial.toPickerMillis(),
        yearRange = 1900..today.year,
        selectableDates = remember(today) { BirthSelectableDates(today) },
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { state.selectedDateMillis?.let(::pickerMillisToDate)?.let(onPicked) ?: onDismiss() },
                colors = authTextButtonColors(colors),
            ) { Text("Ок") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, colors = authTextButtonColors(colors)) { Text("Отмена") }
        },
    ) {
        DatePicker(state = state, title = { Text("Дата рождения") })
    }
}

@Composable
internal fun BirthYearDialog(
    initialYear: Int,
    today: LocalDate,
    colors: AuthColors,
    onPicked: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The list is inclusive of the current year, so index i holds year 1900 + i.
    val years = remember(today.year) { (1900..today.year).toList() }
    // Start a couple of rows above the selected year so it is visible.
    val gridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = (years.indexOf(initialYear) - 6).coerceAtLeast(0),
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, colors = authTextButtonColors(colors)) { Text("Отмена") }
        },
        title = { Text("Год рождения") },
        text = {
            LazyVerticalGrid(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .selectableGroup(),
                state = gridState,
                columns = GridCells.Fixed(3),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The year itself is the item key, and each year in the range is unique. Tapping a
                // cell calls `onPicked` directly, with no separate confirm step.
                items(years, key = { it }) { year ->
                    YearCell(
                        year = year,
                        selected = year == initialYear,
                        onClick = { onPicked(year) },
                    )
                }
            }
        },
    )
}

@Composable
private fun YearCell(
    year: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected cell is filled with the primary color and uses the on-primary color for its text.
    // Other cells are transparent and use the on-surface color.
    val colorScheme = MaterialTheme.colorScheme
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = CircleShape,
        color = if (selected) colorScheme.primary else Color.Transparent,
        contentColor = if (selected) colorScheme.onPrimary else colorScheme.onSurface,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(year.toString(), style = MaterialTheme.typography.bodyLarge)
        }
    }
}

private val birthDateTitle = @Composable {
    Text(
        "Дата рождения",
        modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp),
    )
}

/**
 * The `RowScope` receiver lets this lambda be passed straight in as a button's content slot.
 */
private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

private val okButtonText: @Composable RowScope.() -> Unit = {
    Text("ОК")
}

private val birthYearLabel = @Composable {
    Text("Год рождения")
}

private val yearCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
