/*
 * Runs a three-step e-mail recovery dialog (address, code, done) that either binds a recovery
 * address from settings or resets a forgotten password from the login screen.
 * PasswordRecoveryDialog127 gets a Hilt view model, collects its state with lifecycle awareness
 * and passes it to EmailRecoveryDialog127. EmailRecoveryDialog127 holds only the typed text and
 * reports requests, confirmations, reloads and dismissal through callbacks. The fields and buttons
 * it shows are chosen from state.available, state.loading and state.step. The typed text is
 * remembered against state.revision, so a new revision from the model empties the form.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Content for the recheck button shown when recovery is unavailable, typed as a RowScope lambda so
 * it can be passed directly as TextButton content.
 */
private val recheckButtonText: @Composable RowScope.() -> Unit = {
    Text("Проверить снова")
}

/**
 * Label lambda for the code field, passed as that field's label.
 */
private val codeFromEmailText = @Composable {
    Text("Код из письма")
}

/** Password reset from the login screen: the e-mail recovery form without binding. */
@Composable
fun PasswordRecoveryDialog127(onDismiss: () -> Unit) {
    val model: PasswordRecoveryViewModel127 = hiltViewModel()
    val state by model.state.collectAsStateWithLifecycle()
    // The DisposableEffect result comes from PasswordRecoveryDispose(model), so that cleanup runs
    // when the dialog leaves composition or a different model instance arrives.
    DisposableEffect(model) { PasswordRecoveryDispose(model) }
    // Dismissal calls model.cancelForm before the caller's onDismiss, so the model drops its form
    // before the host hides the dialog.
    EmailRecoveryDialog127(
        state = state,
        isSettings = false,
        onRequest = model::request,
        onConfirm = model::confirm,
        onReload = model::reload,
        onDismiss = {
            model.cancelForm()
            onDismiss()
        },
    )
}

/**
 * Address → code → done. In settings it binds a recovery e-mail (address and current password);
 * otherwise it resets the password (login, phone or e-mail, then the code and a new password).
 */
@Composable
fun EmailRecoveryDialog127(
    state: EmailRecoveryState127,
    isSettings: Boolean,
    onRequest: (target: String, currentPassword: String) -> Unit,
    onConfirm: (code: String, newPassword: String, repeat: String) -> Unit,
    onReload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the revision, so a reset form starts empty; passwords are never saved.
    var target by remember(state.revision) { mutableStateOf(state.target) }
    var password by remember(state.revision) { mutableStateOf("") }
    // This one is also keyed on challengeId, so a new challenge (for example after a resend)
    // clears only the typed code and leaves the password fields as they are.
    var code by remember(state.revision, state.challengeId) { mutableStateOf("") }
    var newPassword by remember(state.revision) { mutableStateOf("") }
    var repeat by remember(state.revision) { mutableStateOf("") }
    // Both null and false count as unavailable, so the recheck path also covers an availability
    // check that has not finished.
    val unavailable = state.available != true
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isSettings) "Почта для восстановления" else "Восстановление пароля") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Branch order matters: unknown availability while loading shows a spinner, and
                // only after that does the unavailable message win. For example, available = null
                // with loading = false falls through to the unavailable message.
                when {
                    state.available == null && state.loading -> CircularProgressIndicator()
                    unavailable -> Text("Восстановление по почте пока недоступно.")
                    state.step == RecoveryStep127.Address -> {
                        // The current binding status is shown only in settings and only when the
                        // model reports an address, marked as confirmed or not confirmed.
                        state.email?.takeIf { isSettings && it.email != null }?.let {
                            Text(if (it.verified) "Подтверждена: ${it.email}" else "Не подтверждена: ${it.email}")
                        }
                        OutlinedTextField(
                            value = target,
                            onValueChange = { target = it },
                            label = { Text(if (isSettings) "Почта" else "Логин, телефон или почта") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = if (isSettings) KeyboardType.Email else KeyboardType.Text),
                        )
                        if (isSettings) PasswordField(password, { password = it }, "Текущий пароль")
                    }
                    state.step == RecoveryStep127.Code -> {
                        // Settings echoes the address the code went to, while reset mode shows a
                        // single fixed message whatever login, phone or e-mail was entered.
                        Text(if (isSettings) "Код отправлен на ${state.target}" else EmailRecoveryRules127.genericMessage)
                        // Input keeps digits only and at most six of them. Typing "12-34 567"
                        // leaves "123456".
                        OutlinedTextField(
                            value = code,
                            onValueChange = { v -> code = v.filter { it in '0'..'9' }.take(6) },
                            label = codeFromEmailText,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                        // New-password fields appear only in reset mode. Settings confirms with
                        // the code alone, and the empty newPassword and repeat values are passed
                        // to onConfirm.
                        if (!isSettings) {
                            PasswordField(newPassword, { newPassword = it }, "Новый пароль")
                            PasswordField(repeat, { repeat = it }, "Повторите пароль")
                        }
                        // Resend repeats onRequest with the target stored in state and the
                        // password typed on the address step. It is disabled while a request is
                        // loading.
                        TextButton(onClick = { onRequest(state.target, password) }, enabled = !state.loading) {
                            Text("Отправить код ещё раз")
                        }
                    }
                    else -> Text(if (isSettings) "Почта подтверждена." else "Пароль изменён. Войдите с новым паролем.")
                }
                // The error line is rendered under every branch, including the spinner and the
                // success text.
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            when {
                // While availability is unknown or false, the confirm slot reloads instead. The
                // loading flag also disables it during the first check.
                unavailable -> TextButton(onClick = onReload, enabled = !state.loading, content = recheckButtonText)
                state.step == RecoveryStep127.Address ->
                    TextButton(onClick = { onRequest(target, password) }, enabled = !state.loading) { Text("Получить код") }
                state.step == RecoveryStep127.Code ->
                    TextButton(onClick = { onConfirm(code, newPassword, repeat) }, enabled = !state.loading) { Text("Подтвердить") }
                else -> TextButton(onClick = onDismiss) { Text("Готово") }
            }
        },
        dismissButton = if (state.step == RecoveryStep127.Success) null else {
            { TextButton(onClick = onDismiss) { Text("Отмена") } }
        },
    )
}

/**
 * Single-line masked field shared by the current, new and repeated password inputs.
 */
@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
