package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import ru.garsario.garsario.feature.safety.data.ReportReason
import ru.garsario.garsario.feature.safety.data.ReportTarget
import ru.garsario.garsario.feature.safety.data.ReportTargetType
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.TextButton

/** Заголовок листа зависит от цели жалобы. */
fun reportTitle(target: ReportTarget): String = when (target.type) {
    // A blank name counts as missing, so an authorName of "  " gives the generic "Пожаловаться на
    // пользователя" instead of a title ending in spaces.
    ReportTargetType.User -> target.authorName?.takeIf { it.isNotBlank() }
        ?.let { "Пожаловаться на $it" } ?: "Пожаловаться на пользователя"
    // The when has no else branch, so it must cover every target type and adding a new type will
    // not compile until it gets a title here.
    ReportTargetType.Message -> "Пожаловаться на сообщение"
    ReportTargetType.Comment -> "Пожаловаться на комментарий"
    ReportTargetType.Status -> "Пожаловаться на статус"
    ReportTargetType.Post -> "Пожаловаться на запись"
}

/**
 * The comment field's input is cut to this many characters, so pasting 600 characters keeps only
 * the first 500.
 */
private const val MAX_COMMENT = 500

/**
 * Корень меню «Пожаловаться»: рисует лист причин ([ReportSheet]) или диалог благодарности
 * ([ReportThanksDialog]) — в зависимости от [ReportViewModel.step]. Ничего не рисует в [ReportStep.Idle].
 * Системные сообщения вью-модели показывает через [onMessage].
 */
@Composable
fun ReportFlowHost(
    vm: ReportViewModel,
    onMessage: (String) -> Unit,
) {
    // The value is read with lifecycle awareness, so the UI picks up new steps while the lifecycle
    // is at least started.
    val step by vm.step.collectAsStateWithLifecycle()
    // Keyed on vm, so collection restarts only when a different view model is passed. It stays
    // active for as long as the host is in composition.
    LaunchedEffect(vm) { vm.messages.collect { onMessage(it) } }
    // Binding the delegated step to a local val lets the branches smart-cast it and read target,
    // sending and the other fields.
    when (val s = step) {
        // While Idle the host emits nothing, so neither the sheet nor the dialog is in
        // composition.
        ReportStep.Idle -> Unit
        is ReportStep.Choosing -> ReportSheet(
            target = s.target,
            sending = s.sending,
            error = s.error,
            onDismiss = vm::dismiss,
            onSubmit = vm::submit,
        )
        is ReportStep.Done -> ReportThanksDialog(
            name = s.target.authorName,
            offerBlock = s.offerBlock,
            blocking = s.blocking,
            onBlock = vm::block,
            onClose = vm::dismiss,
        )
    }
}

/** Лист выбора причины жалобы: радиокнопки + опциональный комментарий + «Отправить жалобу». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportSheet(
    target: ReportTarget,
    sending: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (ReportReason, String) -> Unit,
) {
    // Keyed on target.key, so reporting a different target starts with no reason and an empty
    // comment, while a configuration change keeps the current input.
    var reason by rememberSaveable(target.key) { mutableStateOf<ReportReason?>(null) }
    var comment by rememberSaveable(target.key) { mutableStateOf("") }
    // skipPartiallyExpanded — сразу на полную высоту.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swiping the sheet away or tapping outside it calls onDismiss, the same callback as the
    // thanks dialog's close.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // imePadding comes before verticalScroll, so the content shrinks above the keyboard and
        // can still be scrolled to the submit button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
        ) {
            Text(
                text = reportTitle(target),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Что не так? Жалобу увидит только администратор.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))

            // Groups the rows so that accessibility services treat them as one set of radio
            // choices.
            Column(modifier = Modifier.selectableGroup()) {
                // Rows follow the declaration order of ReportReason.entries, and each row shows
                // its label.
                ReportReason.entries.forEach { r ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .selectable(
                                selected = reason == r,
                                onClick = { reason = r },
                                enabled = !sending,
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The null onClick leaves click handling to the row's selectable, so a tap
                        // on the button is handled only once.
                        RadioButton(
                            selected = reason == r,
                            onClick = null, // весь ряд кликабелен (selectable выше)
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(text = r.label, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The field is disabled while sending, so the comment cannot change between submit and
            // the reply.
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it.take(MAX_COMMENT) },
                label = { Text("Комментарий к жалобе (необязательно)") },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 5,
                minLines = 2,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
            // The error string comes from the Choosing step, so it shows until the view model sets
            // a step without one.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(16.dp))
            // The let guards against a null reason even though the button is disabled then. An
            // untouched comment is submitted as an empty string.
            Button(
                onClick = { reason?.let { onSubmit(it, comment) } },
                enabled = reason != null && !sending,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                // While sending, the label is replaced by a spinner. LocalContentColor gives it
                // the button's onError content colour.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = LocalContentColor.current,
                    )
                } else {
                    Text("Отправить жалобу", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/**
 * Диалог после отправки. При [offerBlock] — предложение заблокировать автора.
 */
@Composable
private fun ReportThanksDialog(
    name: String?,
    offerBlock: Boolean,
    blocking: Boolean,
    onBlock: () -> Unit,
    onClose: () -> Unit,
) {
    // A null or blank name falls back to "автора", so the prompt reads "Заблокировать автора?".
    val who = name?.takeIf { it.isNotBlank() } ?: "автора"
    AlertDialog(
        onDismissRequest = onClose,
        icon = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) },
        title = { Text("Жалоба отправлена") },
        text = {
            Column {
                Text("Спасибо. Жалобу рассмотрит администратор в течение суток.")
                // The block prompt and its button appear only when the Done step sets offerBlock.
                if (offerBlock) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Заблокировать $who? Сообщения и звонки от него(неё) перестанут приходить.",
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        confirmButton = {
            if (offerBlock) {
                // Disabled while blocking, so the block action cannot be started again while one
                // is in progress.
                TextButton(
                    onClick = onBlock,
                    enabled = !blocking,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    // The spinner takes the label's place, so the button stays in the dialog while
                    // blocking runs.
                    if (blocking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("Заблокировать")
                    }
                }
            } else {
                // Without the block offer, the only button closes the dialog through onClose.
                TextButton(onClick = onClose) { Text("ОК") }
            }
        },
        dismissButton = if (offerBlock) {
            { TextButton(onClick = onClose, enabled = !blocking) { Text("ОК") } }
        } else {
            // With no block offer there is no dismiss button, leaving the single "ОК" confirm
            // button.
            null
        },
    )
}

/**
 * Серый заменитель сообщения, на которое подана жалоба, — без текста и вложений.
 */
@Composable
fun ReportedMessagePlaceholder(modifier: Modifier = Modifier) {
    // The placeholder fills the width with the same outer padding on every call, and any modifier
    // passed in is applied before that padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // surfaceVariant with onSurfaceVariant text gives the grey bubble, which holds only a
        // fixed notice and none of the hidden message's content.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            Text(
                text = "Сообщение скрыто — вы отправили на него жалобу",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}
