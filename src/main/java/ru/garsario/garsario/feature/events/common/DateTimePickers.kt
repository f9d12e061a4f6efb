/*
 * Runs a two-step picker: first a date dialog bounded to a range, then a time dialog. The chosen
 * date, kept in saveable state, is what switches from one step to the other. Dismissing either
 * step calls onDismiss; only the time step's OK calls onConfirm.
 */
package ru.garsario.garsario.feature.events.common

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import ru.garsario.garsario.feature.auth.ui.pickerMillisToDate
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.TextButton

/**
 * A date dialog within [firstDate]..[lastDate] (not past today unless [allowFutureDate]), then a
 * 24-hour time dialog that opens at [snapTime12h]; [onConfirm] gets both together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateThenTimePicker(
    initialDate: LocalDate,
    firstDate: LocalDate,
    lastDate: LocalDate,
    snapTime12h: LocalTime,
    allowFutureDate: Boolean = true,
    onConfirm: (LocalDateTime) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means the date step. rememberSaveable keeps the chosen date across configuration
    // changes, so the time step survives rotation.
    var date by rememberSaveable { mutableStateOf<LocalDate?>(null) }
    val picked = date
    if (picked == null) {
        // When future dates are not allowed, the upper bound becomes today unless lastDate is
        // already earlier. With lastDate a month ahead, the range ends today; with lastDate a week
        // ago, it stays a week ago.
        val last = if (allowFutureDate || lastDate.isBefore(LocalDate.now())) lastDate else LocalDate.now()
        // The initial selection is clamped into firstDate..last.
        val start = if (initialDate.isBefore(firstDate)) firstDate else if (initialDate.isAfter(last)) last else initialDate
        // DatePicker state counts UTC epoch millis, so the start date is given as its midnight in
        // UTC.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            yearRange = firstDate.year..last.year,
            selectableDates = remember(firstDate, last) { RangeSelectableDates(firstDate, last) },
        )
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { state.selectedDateMillis?.let { date = pickerMillisToDate(it) } }) { Text("ОК") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        ) { DatePicker(state) }
    } else {
        // Opens at snapTime12h's hour and minute, in 24-hour mode.
        val state = rememberTimePickerState(snapTime12h.hour, snapTime12h.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Выберите время") },
            text = { TimePicker(state) },
            confirmButton = {
                TextButton(onClick = { onConfirm(LocalDateTime.of(picked, LocalTime.of(state.hour, state.minute))) }) { Text("ОК") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        )
    }
}
