/*
 * Renders a bottom sheet where the user enters a person's names, gender, birth date and bio,
 * either to add them to the tree or to edit them, and passes the finished form to a caller's
 * submit callback. PersonSheet only wraps PersonFormContent in a sheet that opens at full height.
 * PersonFormContent owns the form and per-field error state, updates the form on each edit, and
 * validates when the submit button is pressed before calling onSubmit. The birth date comes from
 * one of two dialogs: BirthDatePicker for an exact date or BirthYearPicker for a year only. Each
 * dialog is opened by a saved flag and closes through its own callback. While submitting is true,
 * every input and the button are disabled and the button shows a spinner.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package ru.garsario.garsario.feature.tree.formal.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.core.util.Names
import ru.garsario.garsario.feature.tree.formal.data.TreePerson
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Each pair holds the value stored in form.gender and its on-screen label. The first element is
 * compared with form.gender to mark the selected radio row and is written into the form on tap.
 * List order is the order the rows appear in.
 */
private val GENDERS = listOf("male" to "Мужской", "female" to "Женский", "unspecified" to "Не указан")

/**
 * Seeds both pickers when the form has no birth date: the date dialog opens on January 1 of this
 * year, and the year grid marks and scrolls to it.
 */
private const val DEFAULT_YEAR = 1980
/**
 * Lower bound for both pickers. It is the first year in the date picker's yearRange and the first
 * cell of the year grid, so no earlier year can be picked.
 */
private const val FIRST_YEAR = 1850

/**
 * Bottom sheet with the person form: add-to-tree when [person] is null,
 * edit otherwise.
 */
@Composable
internal fun PersonSheet(
    person: TreePerson?,
    submitting: Boolean,
    error: String?,
    onSubmit: (kind: String, form: PersonForm) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height rather than
    // stopping at a half state, so the form is not partly hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        PersonFormContent(person, submitting, error, onSubmit)
    }
}

/**
 * Holds the edits as local state. The caller sees nothing until the submit button passes
 * validation and calls onSubmit.
 */
@Composable
private fun PersonFormContent(
    person: TreePerson?,
    submitting: Boolean,
    error: String?,
    onSubmit: (kind: String, form: PersonForm) -> Unit,
) {
    // Changes only the heading and button text; the kind passed to onSubmit comes separately from
    // PersonForm.kindFor(person).
    val isEdit = person != null
    // Keyed by id, not `person` itself: a new object for the same person
    // keeps the state, while a different person resets it.
    var form by remember(person?.id) { mutableStateOf(PersonForm.from(person)) }
    // Maps fields to messages. Editing a field removes only that field's entry, and pressing
    // submit replaces the whole map with a fresh validation result.
    var errors by remember(person?.id) { mutableStateOf<Map<PersonForm.Field, String>>(emptyMap()) }
    // The two dialog flags use rememberSaveable so an open picker survives recreation, while form
    // and errors use plain remember and are rebuilt from person.
    var datePicker by rememberSaveable { mutableStateOf(false) }
    var yearPicker by rememberSaveable { mutableStateOf(false) }

    // imePadding lifts the content above the keyboard, and verticalScroll lets the form scroll
    // when it is taller than the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (isEdit) "Изменить данные" else "Добавить в древо",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Изменение попадёт к модератору фамилии",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))

        // Typing clears only the last-name error, so its message disappears at once; errors on
        // other fields remain until the next submit.
        OutlinedTextField(
            value = form.lastName,
            onValueChange = {
                form = form.copy(lastName = it)
                errors = errors - PersonForm.Field.LastName
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Фамилия") },
            singleLine = true,
            enabled = !submitting,
            isError = errors.containsKey(PersonForm.Field.LastName),
            supportingText = errors[PersonForm.Field.LastName]?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        )

        // Shown only while form.isFemale. Picking another gender hides the field but does not
        // clear form.maidenName, so a value typed earlier stays in the form passed to onSubmit.
        if (form.isFemale) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = form.maidenName,
                onValueChange = { form = form.copy(maidenName = it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Девичья фамилия") },
                placeholder = { Text("Фамилия при рождении") },
                singleLine = true,
                enabled = !submitting,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            )
        }

        Spacer(Modifier.height(12.dp))
        // Follows the same pattern as last name: each edit drops this field's error, and the field
        // turns red only while the map has a FirstName entry.
        OutlinedTextField(
            value = form.firstName,
            onValueChange = {
                form = form.copy(firstName = it)
                errors = errors - PersonForm.Field.FirstName
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя") },
            singleLine = true,
            enabled = !submitting,
            isError = errors.containsKey(PersonForm.Field.FirstName),
            supportingText = errors[PersonForm.Field.FirstName]?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        )

        Spacer(Modifier.height(12.dp))
        // Has no isError or supportingText, so this field never shows a validation message.
        OutlinedTextField(
            value = form.middleName,
            onValueChange = { form = form.copy(middleName = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Отчество") },
            singleLine = true,
            enabled = !submitting,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        )

        Spacer(Modifier.height(12.dp))
        Text(
            text = "Пол",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // selectableGroup together with the selectable rows presents the three options as one
        // radio group to accessibility services. FlowRow wraps them onto further lines on narrow
        // screens.
        FlowRow(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            GENDERS.forEach { (value, label) ->
                val selected = form.gender == value
                // The whole row, at least 48dp high, is the tap target and carries the selected
                // state and radio role. It is disabled while submitting.
                Row(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = selected,
                            onClick = { form = form.copy(gender = value) },
                            role = Role.RadioButton,
                            enabled = !submitting,
                        )
                        .padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null makes the radio button draw state only, so a tap is handled
                    // once by the row's selectable rather than twice.
                    RadioButton(selected = selected, onClick = null, enabled = !submitting)
                    Spacer(Modifier.width(4.dp))
                    Text(text = label, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The birth label sits in a read-only field; tapping it opens
            // the date picker.
            Box(modifier = Modifier.weight(1f)) {
                // Text comes from Names.personSheetBirthLabel using the date and the year-only
                // flag. onValueChange is empty because the value changes only through the two
                // pickers.
                OutlinedTextField(
                    value = Names.personSheetBirthLabel(form.birth, form.birthYearOnly),
                    onValueChange = {},
                    readOnly = true,
                    enabled = !submitting,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Год рождения") },
                    singleLine = true,
                )
                // The read-only field takes the taps itself; clicks go to a
                // transparent box over it.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable(
                            onClickLabel = "Выбрать дату рождения",
                            role = Role.Button,
                            enabled = !submitting,
                            onClick = { datePicker = true },
                        ),
                )
            }
            Spacer(Modifier.width(8.dp))
            // Opens the year grid instead of the full date dialog, for when only the birth year is
            // known.
            TextButton(
                onClick = { yearPicker = true },
                enabled = !submitting,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    text = "Одним годом",
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // minLines and maxLines of 3 keep the bio box a fixed height; longer text scrolls inside
        // the field.
        OutlinedTextField(
            value = form.bio,
            onValueChange = { form = form.copy(bio = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("О себе") },
            singleLine = false,
            maxLines = 3,
            minLines = 3,
            enabled = !submitting,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )

        // This is the caller's message, separate from the per-field errors map. It is shown in the
        // error colour just above the button.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }

        Spacer(Modifier.height(20.dp))
        // The button never closes the sheet itself; hiding it after a successful submit is left to
        // the caller through onDismiss or by removing the sheet.
        Button(
            onClick = {
                val validation = form.errors()
                errors = validation
                if (validation.isEmpty()) {
                    // Reached only when form.errors() returns an empty map. Otherwise the new map
                    // marks the bad fields and nothing is sent.
                    onSubmit(PersonForm.kindFor(person), form)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            enabled = !submitting,
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        ) {
            // The spinner takes LocalContentColor, so it matches the colour the button text would
            // have in the same state.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                    color = LocalContentColor.current,
                )
            } else {
                Text(
                    text = if (isEdit) "Отправить изменение" else "Отправить заявку",
                )
            }
        }
    }

    // Captured once while this content stays in composition, so the date picker's upper year and
    // the year grid's last year stay fixed while the sheet is open.
    val today = remember { java.time.LocalDate.now() }
    if (datePicker) {
        // Without a stored birth date, the dialog starts at DEFAULT_YEAR-01-01. A picked date
        // replaces the birth through withExactBirth and closes the dialog.
        BirthDatePicker(
            initial = form.birth ?: java.time.LocalDate.of(DEFAULT_YEAR, 1, 1),
            today = today,
            onPicked = {
                form = form.withExactBirth(it)
                datePicker = false
            },
            onDismiss = { datePicker = false },
        )
    }
    if (yearPicker) {
        // Uses only the year of any stored birth, so an exact date shows as its year in the grid.
        // lastYear makes the current year the last cell.
        BirthYearPicker(
            selectedYear = form.birth?.year ?: DEFAULT_YEAR,
            lastYear = today.year,
            onPicked = {
                form = form.withBirthYear(it)
                yearPicker = false
            },
            onDismiss = { yearPicker = false },
        )
    }
}

/** Dialog for an exact birth date, limited to past dates. */
@Composable
private fun BirthDatePicker(
    initial: java.time.LocalDate,
    today: java.time.LocalDate,
    onPicked: (java.time.LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // Converts the date to milliseconds at UTC midnight, the form the Material date picker uses
    // for selected days. For example, 1980-01-01 gives 315532800000. The confirm button converts
    // back through UTC too, so the same calendar day round-trips whatever the device time zone.
    val initialMillis = initial.atStartOfDay(java.time.ZoneOffset.UTC)
        .toInstant()
        .toEpochMilli()
    // The year dropdown inside the picker runs from FIRST_YEAR to the current year.
    val range = FIRST_YEAR..today.year
    // rememberDatePickerState reads these initial values when the state is first created, so a
    // later change to initial does not move an open dialog.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        yearRange = range,
        selectableDates = remember(today) { PastDates(today) },
    )
    // If OK is pressed with no day selected, the dialog simply dismisses and the form keeps its
    // old birth value.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { millis ->
                        onPicked(
                            java.time.Instant
                                .ofEpochMilli(millis)
                                .atZone(java.time.ZoneOffset.UTC)
                                .toLocalDate(),
                        )
                    } ?: onDismiss()
                },
            ) { Text("ОК") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    ) {
        DatePicker(
            state = state,
            title = { Text("Дата рождения") },
        )
    }
}

/**
 * Shows every year from FIRST_YEAR to lastYear in three columns. Tapping a year calls onPicked at
 * once, so the dialog needs no confirm step.
 */
@Composable
private fun BirthYearPicker(
    selectedYear: Int,
    lastYear: Int,
    onPicked: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The list is rebuilt only when lastYear changes; for example, a lastYear of 2000 gives 151
    // entries. For scrolling, selectedYear 1980 sits at index 130, so the grid opens with index
    // 124 first, two rows of three above it. If selectedYear is not in the list, indexOf returns
    // -1 and the grid starts at the top.
    val years = remember(lastYear) { (FIRST_YEAR..lastYear).toList() }
    // Opens with the selected year a couple of rows below the top.
    val listState = rememberLazyGridState(
        initialFirstVisibleItemIndex = (years.indexOf(selectedYear) - 6).coerceAtLeast(0),
    )

    // The confirm slot holds only a cancel button, because a year is chosen by tapping its cell.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Год рождения") },
        text = {
            LazyVerticalGrid(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .selectableGroup(),
                state = listState,
                columns = GridCells.Fixed(3),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each year is unique, so using it as the key gives every cell a stable,
                // non-colliding identity.
                items(items = years, key = { it }) { year ->
                    val selected = year == selectedYear
                    // padding comes before selectable, so the 4dp margin lies outside the tap
                    // area. Role.RadioButton with selected lets screen readers announce which year
                    // is current.
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .selectable(
                                selected = selected,
                                onClick = { onPicked(year) },
                                role = Role.RadioButton,
                            )
                            .heightIn(min = 48.dp)
                    ) { Text(year.toString()) }
                }
            }
        },
    )
}
