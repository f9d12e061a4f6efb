/*
 * Shows a confirmation dialog for a request to join a family, with an optional message to the
 * moderator. The draft message is kept in saveable state and cut to JOIN_MESSAGE_MAX on every
 * edit. On confirm it is trimmed and passed to onSend, or passed as null when only whitespace
 * remains. While sending is true, the field, both buttons and outside dismissal are disabled, so
 * the caller owns that flag and must clear it or remove the dialog.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Диалог подачи заявки на вступление: одно необязательное поле «Сообщение
 * модератору» (до 500 символов). Подтверждение отправляет заявку.
 */
@Composable
fun JoinRequestDialog(
    familyName: String,
    sending: Boolean,
    onSend: (message: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the draft across configuration changes, and it starts empty each time
    // the dialog enters composition.
    var message by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text("Вступить в «${familyName}»?") },
        text = {
            Column {
                Text(
                    "Модератор фамилии получит заявку и подтвердит её.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(12.dp))
                // Pasting 600 characters keeps only the first 500, because take cuts the text on
                // every change instead of rejecting the input.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(JOIN_MESSAGE_MAX) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Сообщение модератору (необязательно)") },
                    placeholder = { Text("Расскажите о себе") },
                    enabled = !sending,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    singleLine = false,
                    maxLines = 5,
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = !sending,
                onClick = {
                    val trimmed = message.trim()
                    onSend(trimmed.ifEmpty { null })
                },
            ) { Text("Отправить заявку") }
        },
        dismissButton = {
            TextButton(enabled = !sending, onClick = onDismiss) { Text("Отмена") }
        },
    )
}

/**
 * Limit in UTF-16 characters, as counted by take. It applies before trimming, so the sent message
 * may be shorter.
 */
const val JOIN_MESSAGE_MAX = 500
