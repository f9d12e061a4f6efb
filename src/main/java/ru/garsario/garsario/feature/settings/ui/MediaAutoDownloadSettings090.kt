/*
 * Compose screens for media auto-download settings. A data-and-storage screen offers one row that
 * opens the auto-download screen. The stateful screen reads settings and snackbar messages from
 * SettingsViewModel and passes them, with its setters as callbacks, to a content composable that
 * holds no settings state of its own. The content draws one group per network, each with a master
 * switch, Photo and Voice switches and a per-file limit row. Tapping that row stores the network
 * in local state, which opens a dialog of byte limits; picking one calls onLimit and closes the
 * dialog.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.core.storage.MEDIA_BYTE_LIMITS090
import ru.garsario.garsario.core.storage.MediaAutoDownloadSettings090
import ru.garsario.garsario.core.storage.MediaKind090
import ru.garsario.garsario.core.storage.MediaNetwork090
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.settings.GroupSpacer
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsColors
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow

/**
 * Only these kinds get switches; Video and Files have labels below but no row on this screen.
 */
private val supportedSettingsKinds090 = listOf(MediaKind090.Photo, MediaKind090.Voice)

/**
 * Entry screen with a single row; onAutoDownload is the only way it leads onward besides back.
 */
@Composable
fun DataStorageSettingsScreen090(onBack: () -> Unit, onAutoDownload: () -> Unit) {
    GroupedSettingsScaffold("Данные и хранилище", navigationIcon = { BackButton(onBack) }) {
        SettingsGroup(footer = "Медиа сохраняются только в кэш приложения, не в галерею.") {
            item {
                SettingsRow(
                    title = "Автоматическая загрузка медиа",
                    icon = XionIcons.cloudQueue,
                    iconColor = SettingsColors.Blue,
                    onClick = onAutoDownload,
                    modifier = Modifier.testTag("media090_open"),
                )
            }
        }
    }
}

@Composable
fun MediaAutoDownloadSettingsScreen090(onBack: () -> Unit) {
    val model: SettingsViewModel = hiltViewModel()
    // collectAsStateWithLifecycle pauses collection while the screen is below the started state,
    // so the value can lag until it resumes.
    val settings by model.mediaAutoDownload.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on model, so collection restarts only if the view model instance changes; showSnackbar
    // suspends until the snackbar is dismissed, so queued messages appear one after another.
    LaunchedEffect(model) { model.messages.collect { snackbarHostState.showSnackbar(it) } }
    MediaAutoDownloadSettingsContent090(
        settings = settings,
        onEnabled = model::setMediaAutoDownloadEnabled,
        onKind = model::setMediaAutoDownloadKind,
        onLimit = model::setMediaAutoDownloadLimit,
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    )
}

/**
 * Each callback receives the network, so one set of lambdas serves every group; snackbarHostState
 * may be null, and it is handed to the scaffold as is.
 */
@Composable
fun MediaAutoDownloadSettingsContent090(
    settings: MediaAutoDownloadSettings090,
    onEnabled: (MediaNetwork090, Boolean) -> Unit,
    onKind: (MediaNetwork090, MediaKind090, Boolean) -> Unit,
    onLimit: (MediaNetwork090, Long) -> Unit,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState? = null,
) {
    // Null means the limit dialog is hidden; storing the network instead of a flag lets one dialog
    // serve every group. It is remembered, not saved, so it resets after the composable leaves and
    // re-enters composition.
    var limitNetwork by remember { mutableStateOf<MediaNetwork090?>(null) }
    GroupedSettingsScaffold(
        title = "Автозагрузка медиа",
        navigationIcon = { BackButton(onBack) },
        snackbar = snackbarHostState,
    ) {
        // Groups follow the enum's declaration order, each followed by a spacer.
        MediaNetwork090.entries.forEach { network ->
            val policy = settings.policy(network)
            SettingsGroup(
                header = network.label(),
                footer = when (network) {
                    // The when has no else branch, so adding a network value fails to compile
                    // until it gets a footer here and in label().
                    MediaNetwork090.Wifi -> "Без воспроизведения и открытия файлов. Медиа с неизвестным размером — только вручную."
                    MediaNetwork090.Mobile -> "Включает платные и лимитные сети. Если при VPN тип сети неизвестен, доступна только ручная загрузка."
                    MediaNetwork090.Roaming -> "В роуминге могут взиматься дополнительные платежи. По умолчанию загрузка выключена."
                },
            ) {
                item {
                    // The description carries the network name because every group repeats the
                    // same title.
                    AutoDownloadSwitch090(
                        title = "Автоматическая загрузка",
                        value = policy.enabled,
                        tag = "media090_${network.key}_enabled",
                        description = "${network.label()}: автоматическая загрузка",
                    ) { onEnabled(network, it) }
                }
                // Tags come from network.key and the lowercased enum name, so Photo gives a tag
                // ending in _photo.
                supportedSettingsKinds090.forEach { kind ->
                    item {
                        AutoDownloadSwitch090(
                            title = kind.label(),
                            value = policy.kindAllowed(kind),
                            tag = "media090_${network.key}_${kind.name.lowercase()}",
                            description = "${network.label()}: ${kind.label()}",
                        ) { onKind(network, kind, it) }
                    }
                }
                item {
                    SettingsRow(
                        title = "Лимит на один файл",
                        value = "${policy.maxBytes / (1024 * 1024)} МиБ",
                        onClick = { limitNetwork = network },
                        modifier = Modifier.testTag("media090_${network.key}_limit"),
                    )
                }
            }
            GroupSpacer()
        }
        SettingsGroup {
            item {
                SettingsRow(title = "Ручная загрузка доступна всегда")
            }
        }
    }

    // The dialog sits outside the scaffold and is composed only while a network is stored.
    limitNetwork?.let { network ->
        AlertDialog(
            onDismissRequest = { limitNetwork = null },
            confirmButton = { TextButton(onClick = { limitNetwork = null }) { Text("Закрыть") } },
            title = { Text("${network.label()}: лимит на файл") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()).selectableGroup()) {
                    // Each option re-reads settings.policy(network), so the check mark and
                    // selected state follow the latest emitted settings, not the value at the
                    // moment the dialog opened.
                    MEDIA_BYTE_LIMITS090.forEach { bytes ->
                        val megabytes = bytes / (1024 * 1024)
                        // selectable with the RadioButton role inside selectableGroup exposes the
                        // list as a single-choice group to accessibility services.
                        SettingsRow(
                            title = "$megabytes МиБ",
                            value = "✓".takeIf { bytes == settings.policy(network).maxBytes },
                            chevron = false,
                            modifier = Modifier
                                .testTag("media090_cap_$megabytes")
                                .selectable(
                                    selected = bytes == settings.policy(network).maxBytes,
                                    role = Role.RadioButton,
                                    onClick = {
                                        onLimit(network, bytes)
                                        limitNetwork = null
                                    },
                                ),
                        )
                    }
                }
            },
        )
    }
}

/**
 * Display names for section headers and descriptions; the when is exhaustive.
 */
private fun MediaNetwork090.label(): String = when (this) {
    MediaNetwork090.Wifi -> "Wi-Fi"
    MediaNetwork090.Mobile -> "Мобильная сеть"
    MediaNetwork090.Roaming -> "Роуминг"
}

/**
 * Covers every kind, including those without switches here.
 */
private fun MediaKind090.label(): String = when (this) {
    MediaKind090.Photo -> "Фото"
    MediaKind090.Voice -> "Голосовые сообщения"
    MediaKind090.Video -> "Видео"
    MediaKind090.Files -> "Файлы"
}

/**
 * The whole row is the toggle target. The Switch gets onCheckedChange = null, so it only shows the
 * state and the row sends exactly one onChange per tap.
 */
@Composable
private fun AutoDownloadSwitch090(
    title: String,
    value: Boolean,
    tag: String,
    description: String,
    onChange: (Boolean) -> Unit,
) {
    SettingsRow(
        title = title,
        chevron = false,
        modifier = Modifier
            .testTag(tag)
            .semantics { contentDescription = description }
            .toggleable(value = value, role = Role.Switch, onValueChange = onChange),
        trailing = {
            Switch(
                checked = value,
                onCheckedChange = null,
            )
        },
    )
}
