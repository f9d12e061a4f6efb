/*
 * Renders a form for creating an event from the view model's state and sends every edit back
 * through the view model's setters, so the screen keeps no field values of its own. The composable
 * reads state.form and state.families, and each input goes to a vm method: setTitle, setLocation,
 * setFamily, setDescription, setStart or submit. A local saveable flag opens a date-then-time
 * picker, and its confirmed value goes to setStart. When the form reports done, the screen calls
 * onBack. When it reports sentForModeration, a notice stays up until it is acknowledged.
 */
package ru.garsario.garsario.feature.events.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.DateThenTimePicker
import ru.garsario.garsario.feature.events.common.ModerationNotice
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.mainButton
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Создание собственного мероприятия. Название можно передать заранее (initialTitle).
 * После отправки на модерацию показывается подтверждение (ModerationNotice).
 *
 * Ошибки/успех — Snackbar. Выбор семьи — чипы с переносом по строкам.
 */
@Composable
fun CreateEventScreen(
    initialTitle: String?,
    onBack: () -> Unit,
    vm: CreateEventViewModel = hiltViewModel(),
) {
    // The effect is keyed on vm, so start runs once per view-model instance when the screen enters
    // composition, not on every recomposition. A later change to initialTitle alone does not call
    // start again.
    LaunchedEffect(vm) { vm.start(initialTitle) }

    // Collection runs only while the lifecycle is at least STARTED, and each new state value
    // recomposes the screen. Reading state.form into f keeps the many field reads below short.
    val state by vm.state.collectAsStateWithLifecycle()
    val f = state.form
    // remember keeps one host across recompositions, so queued snackbars are not lost.
    // SectionMessages and the Scaffold's SnackbarHost share this same instance, which is what
    // links messages to the visible host.
    val snackbarHostState = remember { SnackbarHostState() }
    SectionMessages(vm.messages, snackbarHostState)

    // Успешное сохранение — возврат назад.
    LaunchedEffect(f.done) { if (f.done) onBack() }

    // rememberSaveable keeps the picker open across configuration changes such as rotation. A
    // plain remember would close it.
    var showPicker by rememberSaveable { mutableStateOf(false) }
    val typography = MaterialTheme.typography

    // In the Column's modifier chain, the Scaffold padding comes first so content sits below the
    // top bar. imePadding then shrinks the scrollable area when the keyboard opens. The inner
    // 16.dp padding comes after verticalScroll, so it scrolls together with the content.
    Scaffold(
        topBar = { SectionTopBar("Новое мероприятие", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The title is the only field that shows an error. A null f.titleError clears the
            // error tint and passes null as supportingText, so no helper-text slot is reserved.
            OutlinedTextField(
                value = f.title,
                onValueChange = vm::setTitle,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название *") },
                singleLine = true,
                isError = f.titleError != null,
                supportingText = f.titleError?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next,
                ),
            )
            Spacer(Modifier.height(12.dp))
            // The place icon has a null content description because the field's label already
            // names the field for accessibility.
            OutlinedTextField(
                value = f.location,
                onValueChange = vm::setLocation,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Место") },
                singleLine = true,
                leadingIcon = { Icon(XionIcons.place, contentDescription = null) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next,
                ),
            )
            Spacer(Modifier.height(12.dp))
            // Дата и время старта: тап по строке открывает выбор.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .clickable(onClickLabel = "Выбрать дату и время", role = Role.Button) { showPicker = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(XionIcons.schedule, contentDescription = null, tint = LocalContentColor.current)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text("Дата и время", style = typography.bodyLarge)
                    // f.start is formatted for display here and converted with toLocalDate for the
                    // picker below, so both views always show the same stored value.
                    Text(
                        RuFormats.eventCreateStart(f.start),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        style = typography.bodyLarge,
                    )
                }
                // The button opens the same picker as tapping anywhere on the row, and its content
                // lambda is empty.
                TextButton({ showPicker = true }) {}
            }
            Spacer(Modifier.height(8.dp))
            // The chip row and its spacer appear only when there is at least one family. With an
            // empty list, f.familyId cannot be changed from this screen.
            if (state.families.isNotEmpty()) {
                FamilyChoice(families = state.families, selectedId = f.familyId, onSelect = vm::setFamily)
                Spacer(Modifier.height(12.dp))
            }
            OutlinedTextField(
                value = f.description,
                onValueChange = vm::setDescription,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Описание") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 4,
                minLines = 2,
            )

            Spacer(Modifier.height(20.dp))
            // The button is disabled while f.saving is true, so taps during a save do not call
            // submit again. Its label is swapped for a 22.dp spinner.
            Button(onClick = vm::submit, modifier = Modifier.mainButton(), enabled = !f.saving) {
                if (f.saving) {
                    // LocalContentColor.current inside the Button resolves to the button's content
                    // color, so the spinner matches the text it replaces.
                    CircularProgressIndicator(
                        Modifier.size(22.dp),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Создать мероприятие", style = typography.titleMedium)
                }
            }
        }
    }

    // The picker is composed only while showPicker is true. Confirm closes it first and then
    // passes the chosen value to setStart. Dismiss only closes it, so f.start stays unchanged. The
    // date bounds and the initial 12-hour time come from CreateEventViewModel's companion
    // functions.
    if (showPicker) {
        DateThenTimePicker(
            initialDate = f.start.toLocalDate(),
            firstDate = CreateEventViewModel.firstPickDate(),
            lastDate = CreateEventViewModel.lastPickDate(),
            snapTime12h = CreateEventViewModel.pickTime(f.start),
            allowFutureDate = true,
            onConfirm = {
                showPicker = false
                vm.setStart(it)
            },
            onDismiss = { showPicker = false },
        )
    }

    // Подтверждение отправки на модерацию.
    if (f.sentForModeration) {
        // The notice is drawn over the form for as long as f.sentForModeration is true. It
        // disappears only after acknowledgeModeration produces a form state where that flag is
        // false.
        ModerationNotice(
            bodyText = "Мероприятие появится в календаре семьи, когда его одобрит модератор.",
            onOk = vm::acknowledgeModeration,
        )
    }
}

/** "Личное" + семьи: чипы-фильтры с переносом по строкам. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FamilyChoice(families: List<Family>, selectedId: String?, onSelect: (String?) -> Unit) {
    // selectableGroup tells accessibility services these chips form one selection group. Chips are
    // spaced 8.dp apart within a line and 4.dp apart between wrapped lines.
    FlowRow(
        Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The personal option maps to a null id, so a null selectedId selects it. Example:
        // selectedId "a" with families a and b selects only the second chip. An id matching no
        // family selects none, and duplicate family ids would select several chips.
        ChoiceChip("Личное", selectedId == null) { onSelect(null) }
        families.forEach { family -> ChoiceChip(family.name, selectedId == family.id) { onSelect(family.id) } }
    }
}

@Composable
private fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The chip's minimum height is 40.dp, and the check icon is shown only on the selected chip.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(label, style = MaterialTheme.typography.bodyLarge)
        },
        modifier = Modifier.heightIn(min = 40.dp),
        leadingIcon = if (selected) {
            { Icon(XionIcons.check, contentDescription = null) }
        } else {
            // A null leadingIcon means unselected chips are drawn without any leading icon.
            null
        },
    )
}
