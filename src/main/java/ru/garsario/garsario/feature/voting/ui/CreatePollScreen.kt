package ru.garsario.garsario.feature.voting.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.events.common.DateThenTimePicker
import ru.garsario.garsario.feature.events.common.ModerationNotice
import ru.garsario.garsario.feature.events.common.SectionIconButton
import ru.garsario.garsario.feature.events.common.SectionMessages
import ru.garsario.garsario.feature.events.common.SectionTopBar
import ru.garsario.garsario.feature.events.common.mainButton
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/** New poll: question, at least two answers, own answers and public votes, an optional deadline. */
@Composable
fun CreatePollScreen(
    initialQuestion: String?,
    onBack: () -> Unit,
    vm: CreatePollViewModel = hiltViewModel(),
) {
    LaunchedEffect(vm) { vm.start(initialQuestion) }
    val f by vm.form.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    SectionMessages(vm.messages, snackbarHostState)
    LaunchedEffect(f.done) { if (f.done) onBack() }
    var showPicker by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = { SectionTopBar("Новое голосование", onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            OutlinedTextField(
                value = f.question,
                onValueChange = vm::setQuestion,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Вопрос *") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
            Spacer(Modifier.height(12.dp))
            f.options.forEachIndexed { i, option ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = option.text,
                        onValueChange = { vm.setOption(option.key, it) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Вариант ${i + 1}") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    )
                    SectionIconButton(XionIcons.removeCircleOutline, "Убрать вариант", { vm.removeOption(option.key) },
                        enabled = f.canRemoveOption)
                }
                Spacer(Modifier.height(8.dp))
            }
            TextButton(onClick = vm::addOption) {
                Icon(XionIcons.addCircleOutline, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Добавить вариант")
            }
            Spacer(Modifier.height(8.dp))
            SwitchRow("Свой вариант ответа", f.allowCustom, vm::setAllowCustom)
            SwitchRow("Открытое голосование (видно, кто как ответил)", f.votesPublic, vm::setVotesPublic)
            Row(
                Modifier.fillMaxWidth().heightIn(min = 64.dp)
                    .clickable(onClickLabel = "Выбрать срок", role = Role.Button) { showPicker = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(XionIcons.schedule, contentDescription = null)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text("Срок голосования", style = MaterialTheme.typography.bodyLarge)
                    Text(RuFormats.pollDeadlinePickerLabel(f.closesAt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (f.closesAt != null) SectionIconButton(XionIcons.close, "Без срока", vm::clearDeadline)
            }
            Spacer(Modifier.height(20.dp))
            Button(onClick = vm::submit, modifier = Modifier.mainButton(), enabled = !f.saving) {
                if (f.saving) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
                } else {
                    Text("Создать голосование", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }

    if (showPicker) {
        DateThenTimePicker(
            initialDate = CreatePollViewModel.pickInitialDate(f.closesAt),
            firstDate = LocalDate.now(),
            lastDate = CreatePollViewModel.lastPickDate(),
            snapTime12h = CreatePollViewModel.pickTime(f.closesAt),
            onConfirm = { showPicker = false; vm.setDeadline(it) },
            onDismiss = { showPicker = false },
        )
    }
    if (f.sentForModeration) {
        ModerationNotice(
            bodyText = "Голосование появится у всех, когда его одобрит модератор.",
            onOk = vm::acknowledgeModeration,
        )
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}
