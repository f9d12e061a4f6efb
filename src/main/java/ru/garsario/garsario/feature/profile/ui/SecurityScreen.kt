/*
 * Builds the account security screen: cards for changing login and password, an email recovery
 * block, the list of active sessions with a log-out-everywhere action, and an account deletion
 * entry. SecurityScreen reads login and session state from SecurityViewModel and shows the
 * view-model's messages as snackbars. A single nullable dialog state decides which of the three
 * dialogs is shown. Each dialog clears that state before it forwards the user's input to the
 * matching view-model call, so the dialog closes at once and the view-model handles the request.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.SettingsCard
import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import ru.garsario.garsario.feature.settings.ui.mutedTextOn
import ru.garsario.garsario.feature.settings.ui.settingsCardColor
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Раздел «Безопасность аккаунта»: смена логина/пароля,
 * восстановление по email, список активных сессий с возможностью
 * завершить все, удаление аккаунта.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecurityScreen(
    onBack: () -> Unit,
    vm: SecurityViewModel = hiltViewModel(),
    onDeleteAccount: () -> Unit = {},
) {
    // The login is collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state; it feeds both the card subtitle and the initial text of the
    // change-login dialog.
    val login by vm.login.collectAsStateWithLifecycle()
    // Holds one of three session states (Loading, Failed or Loaded), which the when block further
    // down renders.
    val sessions by vm.sessions.collectAsStateWithLifecycle()
    // Remembered so that the same host, and any snackbar queued on it, survives recomposition.
    val snackbars = remember { SnackbarHostState() }
    // Keyed on vm, so collection restarts only for a new view-model and is cancelled when the
    // screen leaves composition. showSnackbar suspends until the current snackbar goes away, so
    // messages appear one after another instead of overlapping.
    LaunchedEffect(vm) {
        vm.messages.collect { snackbars.showSnackbar(it) }
    }

    // Null means no dialog is open. rememberSaveable keeps the open dialog through activity
    // recreation, and setting it back to null removes the dialog from composition.
    var dialog by rememberSaveable { mutableStateOf<SecurityDialog?>(null) }

    // The muted colour is derived from the card colour, so supporting text stays readable on the
    // card background rather than on the screen background.
    val card = settingsCardColor()
    val muted = mutedTextOn(card)
    val colors = MaterialTheme.colorScheme

    Scaffold(
        topBar = { TopAppBar(title = { securityTitle() }, navigationIcon = { BackButton(onBack) }) },
        snackbarHost = { SnackbarHost(snackbars) },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // --- Логин ---
            SettingsCard(onClick = { dialog = SecurityDialog.Login }) {
                ListItem(
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    headlineContent = { loginLabel() },
                    supportingContent = { Text("@$login", color = muted) },
                    leadingContent = { Icon(XionIcons.AlternateEmail, contentDescription = null, tint = colors.primary) },
                    trailingContent = { editIcon() },
                )
            }

            // --- Пароль ---
            SettingsCard(onClick = { dialog = SecurityDialog.Password }) {
                ListItem(
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    headlineContent = { passwordLabel() },
                    supportingContent = { Text("Сменить пароль", color = muted) },
                    leadingContent = { Icon(XionIcons.LockOutline, contentDescription = null, tint = colors.primary) },
                    trailingContent = { firstChevronRightIcon() },
                )
            }

            // --- Восстановление по email ---
            EmailRecoverySettings127()

            // --- Сессии ---
            Spacer(Modifier.height(20.dp))
            // Title and button share one row: weight(1f) lets the title take the free width, so
            // the log-out-everywhere button is pushed to the end and a long title is not drawn
            // over it.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Активные сессии", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                // This button only opens the confirmation dialog. Sessions are revoked only after
                // RevokeAllDialog is confirmed.
                TextButton(
                    onClick = { dialog = SecurityDialog.RevokeAll },
                    colors = ButtonDefaults.textButtonColors(contentColor = errorTextOnBackground()),
                ) { logOutEverywhereButtonText() }
            }
            // The state is copied into a local val because a delegated property cannot be
            // smart-cast. The copy lets the Failed and Loaded branches read message and rows
            // directly.
            when (val s = sessions) {
                // Loading is matched by equality and the other two by type. The while-loading
                // spinner is centred in a full-width padded box.
                SecurityViewModel.Sessions.Loading -> Box(
                    Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                is SecurityViewModel.Sessions.Failed -> Text(s.message, modifier = Modifier.padding(vertical = 8.dp))
                is SecurityViewModel.Sessions.Loaded -> s.rows.forEach { row ->
                    SettingsCard {
                        ListItem(
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            headlineContent = { Text(row.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            supportingContent = if (row.subtitle.isNotEmpty()) {
                                { Text(row.subtitle, color = muted) }
                            } else {
                                null
                            },
                            leadingContent = { devicesIcon() },
                        )
                    }
                }
            }

            // --- Удаление аккаунта (насовсем) ---
            Spacer(Modifier.height(28.dp))
            // The card calls onDeleteAccount directly, with no confirmation on this screen. Its
            // default is an empty lambda, so the card does nothing unless the caller supplies the
            // action.
            SettingsCard(onClick = onDeleteAccount) {
                ListItem(
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    headlineContent = { deleteAccountText() },
                    supportingContent = {
                        Text("Профиль, фото, статусы и записи — навсегда", color = muted)
                    },
                    leadingContent = { deleteForeverIcon() },
                    trailingContent = { secondChevronRightIcon() },
                )
            }
        }
    }

    // --- Диалоги ---
    when (dialog) {
        // The dialog receives the current login as its starting text. Clearing the dialog before
        // calling changeLogin closes it immediately, whatever the request's outcome.
        SecurityDialog.Login -> ChangeLoginDialog(
            current = login,
            onDismiss = { dialog = null },
            onSave = { l ->
                dialog = null
                vm.changeLogin(l)
            },
        )
        // Both password strings are handed to changePassword exactly as typed, after the dialog
        // has been closed.
        SecurityDialog.Password -> ChangePasswordDialog(
            onDismiss = { dialog = null },
            onSave = { cur, new ->
                dialog = null
                vm.changePassword(cur, new)
            },
        )
        // Revoking happens only here, on confirmation; dismissing the dialog only resets the
        // dialog state.
        SecurityDialog.RevokeAll -> RevokeAllDialog(
            onDismiss = { dialog = null },
            onConfirm = {
                dialog = null
                vm.revokeAll()
            },
        )
        // When no dialog is selected, nothing is composed, so any dialog-local text state is
        // discarded.
        null -> Unit
    }
}

/** Текущий логин + ввод нового. */
@Composable
private fun ChangeLoginDialog(
    current: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The initial value is read only when the dialog enters composition. Later changes to current
    // do not overwrite what the user is typing, but each new opening starts again from the current
    // login.
    var value by rememberSaveable { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSave(value) }) { saveButtonText() } },
        dismissButton = { TextButton(onClick = onDismiss) { changeLoginCancelButtonText() } },
        title = { changeLoginText() },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { loginLabel() },
                singleLine = true,
                leadingIcon = { alternateEmailIcon() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

/** Смена пароля: текущий + новый (с показом). */
@Composable
private fun ChangePasswordDialog(
    onDismiss: () -> Unit,
    onSave: (current: String, new: String) -> Unit,
) {
    // Both fields start empty each time the dialog is opened, because closing it removes this
    // composable and its saved state.
    var current by rememberSaveable { mutableStateOf("") }
    var new by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSave(current, new) }) { changeButtonText() } },
        dismissButton = { TextButton(onClick = onDismiss) { changePasswordCancelButtonText() } },
        title = { changePasswordText() },
        text = {
            Column {
                // Each PasswordField keeps its own visibility toggle, so showing the current
                // password does not reveal the new one.
                PasswordField(value = current, onValueChange = { current = it }, label = "Текущий пароль")
                Spacer(Modifier.height(12.dp))
                PasswordField(value = new, onValueChange = { new = it }, label = "Новый пароль (мин. 6)")
            }
        },
    )
}

/** Поле пароля со значением, скрытым по умолчанию (переключатель visibility). */
@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Hidden by default. The flag is saved per field instance, so a shown password stays shown
    // after recreation.
    var visible by rememberSaveable { mutableStateOf(false) }
    // PasswordVisualTransformation only masks what is drawn; the value passed to onValueChange is
    // the real text. The Password keyboard type asks the input method for password-style input.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            TooltipIconButton(
                icon = if (visible) XionIcons.VisibilityOff else XionIcons.Visibility,
                label = if (visible) "Скрыть пароль" else "Показать пароль",
                onClick = { visible = !visible },
            )
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Подтверждение выхода со всех устройств. */
@Composable
private fun RevokeAllDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The confirm action is tinted with the error colour to mark it as destructive. Tapping
    // outside the dialog or pressing back goes through onDismissRequest, which has the same effect
    // as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { logOutEverywhereConfirmText() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { logOutEverywhereCancelButtonText() } },
        title = { logOutEverywhereQuestion() },
        text = { loginResetNotice() },
    )
}
