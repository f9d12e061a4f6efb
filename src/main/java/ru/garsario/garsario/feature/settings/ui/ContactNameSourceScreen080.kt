/*
 * Renders a settings screen where the user grants contacts access and picks which phone supplies
 * personal contact names. ContactNameSourceScreen080 reads state, busy flag and message from the
 * view model, keeps dialog state locally, and passes plain values and callbacks to
 * ContactNameSourceContent080, which only draws rows. Granting access goes from the action row to
 * a rationale dialog, then to a refresh, the settings dialog or the system prompt, and the prompt
 * result triggers a refresh. Choosing a source stores the owner from confirmationOwner and calls
 * selectConfirmed only after a confirm dialog. The view model refreshes on every resume, so
 * changes made in system settings show up.
 */
package ru.garsario.garsario.feature.settings.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.contacts.data.ContactAliasUiState080
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.settings.GroupSpacer
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsActionRow
import ru.garsario.garsario.ui.settings.SettingsBlockContent
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow

@Composable
fun ContactNameSourceScreen080(onBack: () -> Unit) {
    val viewModel = hiltViewModel<ContactNameSourceViewModel080>()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val busy by viewModel.operationBusy.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Saved across recreation because shouldShowRequestPermissionRationale returns false both
    // before the first request and after the prompt is suppressed; this flag tells those two cases
    // apart.
    var requestedOnce by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so this dialog does not survive recreation, unlike requestedOnce and
    // openSettings.
    var rationale by remember { mutableStateOf(false) }
    var openSettings by rememberSaveable { mutableStateOf(false) }
    // Holds the owner returned by confirmationOwner; a non-null value shows the confirm dialog and
    // is passed unchanged to selectConfirmed.
    var pending by remember { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (viewModel.enabled) {
            // A denial sets the flag and a grant clears it; the settings dialog below also
            // requires state.hasPermission to be false before it shows.
            openSettings = !granted
            viewModel.refresh()
        }
    }

    // Returning from the app details screen resumes the screen, so a permission granted there is
    // picked up here.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    ContactNameSourceContent080(
        state = state,
        busy = busy,
        message = message,
        onBack = onBack,
        onPermission = { if (viewModel.enabled && !busy && !state.busy) rationale = true },
        onSettings = {
            if (viewModel.enabled) runCatching {
                // runCatching drops any failure to start the activity, and NEW_TASK lets the start
                // work when the context is not an Activity.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        },
        onSelect = { pending = viewModel.confirmationOwner() },
        onRefresh = viewModel::refresh
    )

    if (rationale && viewModel.enabled) {
        AlertDialog(
            onDismissRequest = { rationale = false },
            confirmButton = {
                TextButton(onClick = {
                    rationale = false
                    if (viewModel.enabled) {
                        // When access is already granted, no prompt is needed, so only the state
                        // is reloaded.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) viewModel.refresh()
                        // After a prior request with the system prompt suppressed, only the settings screen can grant access.
                        else if (requestedOnce && activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) openSettings = true
                        else {
                            // Set before launching, so a later tap can see that a request was
                            // already made.
                            requestedOnce = true
                            launcher.launch(Manifest.permission.READ_CONTACTS)
                        }
                    }
                }) { Text("Разрешить") }
            },
            dismissButton = { TextButton(onClick = { rationale = false }) { Text("Не сейчас") } },
            title = { Text("Доступ к контактам") },
            text = { Text("Используется только для локальных заметок рядом с номерами. Приложение не сканирует список контактов.") }
        )
    }

    // Shown only while permission is still missing, so a grant that arrives through refresh hides
    // it even if openSettings stays true.
    if (openSettings && viewModel.enabled && !state.hasPermission) AlertDialog(
        onDismissRequest = { openSettings = false },
        confirmButton = { TextButton(onClick = { openSettings = false; if (viewModel.enabled) runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }) { Text("Открыть настройки") } },
        dismissButton = { TextButton(onClick = { openSettings = false }) { Text("Не сейчас") } },
        title = { Text("Разрешение отключено") },
        text = { Text("В системных настройках можно включить доступ к контактам. Из приложения повторный запрос после отказа недоступен.") }
    )

    // The owner is captured when the dialog opens; confirm stays disabled while either busy flag
    // is set, and pending is cleared before selectConfirmed so the dialog closes at once.
    pending?.let { owner ->
        if (viewModel.enabled) AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { TextButton(enabled = !busy && !state.busy, onClick = { pending = null; viewModel.selectConfirmed(owner) }) { Text("Продолжить") } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Отмена") } },
            title = { Text("Сменить источник") },
            text = { Text("Это меняет только приоритет отображения. Локальные заметки привязаны к номеру и не переносятся автоматически.") }
        )
    }
}

/**
 * Stateless: it holds no state and works only through its arguments, so it can be shown with any
 * ContactAliasUiState080.
 */
@Composable
fun ContactNameSourceContent080(state: ContactAliasUiState080, busy: Boolean, message: String?, onBack: () -> Unit, onPermission: () -> Unit, onSettings: () -> Unit, onSelect: () -> Unit, onRefresh: () -> Unit) {
    GroupedSettingsScaffold(
        title = "Имена контактов",
        navigationIcon = { BackButton(onBack) }
    ) {
        SettingsGroup(footer = "Личные имена доступны только вашим устройствам. Названия групп, публичные профили и текст сообщений не меняются.") {
            item {
                SettingsRow(
                    "Источник имён",
                    value = when {
                        // Branch order matters: a disabled state wins over everything, then this
                        // phone as source, then any other selected source; with nothing selected
                        // the first mobile device is shown.
                        !state.enabled -> "Пока недоступно"
                        state.isCurrentSource -> "Этот телефон"
                        state.sourceSelected -> "Другой телефон"
                        else -> "Первое мобильное устройство"
                    },
                    chevron = false
                )
            }
            item {
                SettingsBlockContent {
                    Text(
                        when {
                            !state.enabled -> "Синхронизация выключена до завершения совместной проверки. Контакты не читаются и не отправляются."
                            // A current source without canWrite skips this line; it has a selected
                            // source, so it falls through to the manual-change text, e.g.
                            // isCurrentSource=true, canWrite=false, sourceSelected=true.
                            state.isCurrentSource && state.canWrite -> "Этот телефон обновляет личные имена на ваших устройствах."
                            !state.sourceSelected -> "Первоначальный источник — первый телефон в связанных устройствах. Для отправки имён на нём нужен доступ к контактам."
                            else -> "Сменить источник можно только вручную после подтверждения."
                        }
                    )
                }
            }
        }
        // With sync disabled, no action rows are shown at all, so no permission request or source
        // change can start from here.
        if (state.enabled) {
            GroupSpacer()
            SettingsGroup {
                // Permission rows take precedence; the select row appears only once access is
                // granted and another phone is the source.
                if (!state.hasPermission) {
                    item { SettingsActionRow("Разрешить доступ к контактам", MaterialTheme.colorScheme.primary, !busy && !state.busy, onPermission) }
                    item { SettingsActionRow("Настройки разрешения Android", MaterialTheme.colorScheme.primary, !busy && !state.busy, onSettings) }
                } else if (state.sourceSelected && !state.isCurrentSource) {
                    item { SettingsActionRow("Выбрать этот телефон источником", MaterialTheme.colorScheme.primary, !busy && !state.busy, onSelect) }
                }
                // Always present while enabled; its label and enabled flag both follow the
                // combined busy check, so it reads "Обновление…" while either flag is set.
                item {
                    SettingsActionRow(
                        if (!busy && !state.busy) "Обновить состояние" else "Обновление…",
                        MaterialTheme.colorScheme.primary,
                        !busy && !state.busy,
                        onRefresh
                    )
                }
            }
        }
        (state.message ?: message)?.let { text ->
            GroupSpacer()
            // The state's own message wins over the view-model message, and the group is drawn
            // only when one of them is non-null.
            SettingsGroup {
                item { SettingsBlockContent { Text(text) } }
            }
        }
    }
}
