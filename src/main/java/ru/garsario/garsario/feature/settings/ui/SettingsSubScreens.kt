/*
 * Three settings sub-screens (calls, events, statuses) each get a SettingsViewModel from Hilt and
 * collect its flows as lifecycle-aware state. Each renders grouped rows inside
 * GroupedSettingsScaffold and sends user choices back through the model's setters. The events and
 * status screens keep a local nullable slider value while the user drags. That value overrides the
 * stored one until the drag ends. The status screen also shows model messages as snackbars, and it
 * opens a bottom sheet for the deletion period that animates closed before its callbacks run.
 */
package ru.garsario.garsario.feature.settings.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.garsario.garsario.app.nav.CallDiagnosticsRoute
import ru.garsario.garsario.core.storage.AudioRoutePref
import ru.garsario.garsario.core.storage.CallReturnStyle
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.GlassMenuContent093
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.settings.GroupSpacer
import ru.garsario.garsario.ui.settings.GroupedSettingsScaffold
import ru.garsario.garsario.ui.settings.SettingsBlockContent
import ru.garsario.garsario.ui.settings.SettingsColors
import ru.garsario.garsario.ui.settings.SettingsGroup
import ru.garsario.garsario.ui.settings.SettingsRow
import ru.garsario.garsario.ui.settings.SettingsSwitchRow

/**
 * Call settings screen: a weak-network switch, a radio-style list of return styles, the audio
 * route dropdown and a link to call diagnostics.
 */
@Composable
fun CallsSettingsScreen(
    nav: NavHostController,
    onBack: () -> Unit,
) {
    val model: SettingsViewModel = hiltViewModel()
    val weakNet by model.weakNet.collectAsStateWithLifecycle()
    val audioRoute by model.audioRoute.collectAsStateWithLifecycle()
    val style by model.callReturnStyle.collectAsStateWithLifecycle()
    // One host state is shared by the scaffold, which displays it, and the diagnostics click
    // handler, which posts to it; remember keeps the same instance across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    GroupedSettingsScaffold(
        title = "Звонки",
        navigationIcon = { BackButton(onBack) },
        snackbar = snackbarHostState,
        largeTitle = false,
    ) {
        SettingsGroup(
            footer = "Делает голос разборчивее и устойчивее к обрывам при плохом интернете: коррекция потерь, экономный битрейт с подстройкой под связь и запас на короткие провалы.",
        ) {
            item {
                // The switch shows whatever weakNet last emitted; toggling only calls setWeakNet,
                // so the visual state changes once the model's flow emits the new value.
                SettingsSwitchRow(
                    title = "Режим слабой связи",
                    checked = weakNet,
                    onChange = model::setWeakNet,
                    icon = XionIcons.networkCheck,
                    iconColor = SettingsColors.Green,
                )
            }
        }
        GroupSpacer()
        SettingsGroup(
            header = "Звонок вне экрана разговора",
            footer = "У плавающей кнопки: нажмите для возврата, перетащите для перемещения, удерживайте для действий.",
        ) {
            // One row per CallReturnStyle entry, in enum order; the row equal to the collected
            // style shows a check mark and is marked selected for accessibility, and tapping any
            // row, even the selected one, calls setCallReturnStyle.
            CallReturnStyle.entries.forEach { option ->
                item {
                    SettingsRow(
                        title = option.title,
                        icon = XionIcons.phoneOutlined,
                        iconColor = SettingsColors.Green,
                        value = if (option == style) "✓" else "",
                        chevron = false,
                        modifier = Modifier.selectable(
                            selected = option == style,
                            role = Role.RadioButton,
                            onClick = { model.setCallReturnStyle(option) },
                        ),
                    )
                }
            }
        }
        GroupSpacer()
        SettingsGroup(
            header = "Звук в звонках",
            footer = "Куда направлять звук в начале разговора. «Как обычно» — видеозвонок в громкую связь, голосовой в разговорный динамик. Выбранное устройство используется всегда, даже если подключена Bluetooth-гарнитура. Гарнитура, подключённая во время разговора, звук больше не перехватывает — переключиться на неё можно кнопкой в звонке.",
        ) {
            item(16.dp) {
                SettingsBlockContent {
                    AudioRoutePicker(
                        pref = audioRoute,
                        onChange = model::setAudioRoute,
                    )
                }
            }
        }
        GroupSpacer()
        SettingsGroup(footer = "Пригодятся, если звонок не получился.") {
            item {
                SettingsRow(
                    title = "Технические записи о звонках",
                    icon = XionIcons.descriptionOutlined,
                    iconColor = SettingsColors.Gray,
                    onClick = {
                        if (!nav.open(CallDiagnosticsRoute)) {
                            // nav.open signals failure by returning false; showSnackbar suspends,
                            // so it runs in the remembered coroutine scope instead of directly in
                            // the click handler.
                            scope.launch { snackbarHostState.showSnackbar("Не удалось открыть экран диагностики") }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Read-only dropdown that displays the current route's title and lists every AudioRoutePref entry;
 * the expanded flag uses plain remember, so the menu starts closed again after the activity is
 * recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AudioRoutePicker(pref: AudioRoutePref, onChange: (AudioRoutePref) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
    ) {
        // The field ignores typing (empty onValueChange, readOnly); its text changes only when the
        // caller passes a new pref, and the PrimaryNotEditable anchor makes a tap on it toggle the
        // menu.
        OutlinedTextField(
            value = pref.title,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .semantics { contentDescription = "Звук в звонках" },
        )
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            GlassMenuContent093 {
                // Picking an option closes the menu first and then reports the choice; the
                // selection is not stored here, so the field keeps the old title until the model's
                // audioRoute flow emits the new one.
                AudioRoutePref.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        onClick = {
                            expanded.value = false
                            onChange(option)
                        },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                    )
                }
            }
        }
    }
}

/**
 * Events settings screen with one slider choosing how many upcoming days feed the second badge.
 */
@Composable
fun EventsSettingsScreen(onBack: () -> Unit) {
    val model: SettingsViewModel = hiltViewModel()
    val days by model.eventBadgeDays.collectAsStateWithLifecycle()
    // Slider position while dragging; null when idle
    val (sliderDays, setSliderDays) = remember { mutableStateOf<Float?>(null) }
    // While dragging, the row shows the rounded slider position, otherwise the stored value; for
    // example, a thumb at 7.4 shows "7 дн.".
    val shown = sliderDays?.roundToInt() ?: days
    GroupedSettingsScaffold(
        title = "Мероприятия",
        navigationIcon = { BackButton(onBack) },
        largeTitle = false,
    ) {
        SettingsGroup(
            header = "Бейдж ближайших мероприятий",
            footer = "За сколько ближайших дней считать события для второго бейджа на значке «Мероприятия».",
        ) {
            item {
                SettingsRow(
                    title = "Считать на",
                    icon = XionIcons.eventNoteOutlined,
                    iconColor = SettingsColors.Orange,
                    value = "$shown дн.",
                )
            }
            item(16.dp) {
                SettingsBlockContent {
                    // The stored value is clamped to 1..60 only for the thumb, so a stored 90 puts
                    // the thumb at 60 while the row still reads "90 дн.". With 58 steps the range
                    // has 60 stops, one per whole day. Each time the rounded position differs from
                    // the collected days it is saved at once, so writes happen during the drag;
                    // releasing only clears the local override.
                    Slider(
                        value = sliderDays ?: days.coerceIn(1, 60).toFloat(),
                        onValueChange = { value ->
                            setSliderDays(value)
                            val next = value.roundToInt()
                            if (next != days) model.setEventBadgeDays(next)
                        },
                        onValueChangeFinished = { setSliderDays(null) },
                        valueRange = 1f..60f,
                        steps = 58,
                        modifier = Modifier.semantics {
                            contentDescription = "Бейдж ближайших мероприятий"
                            // Accessibility services announce the same text the row shows, and it
                            // follows the drag because it reads shown.
                            stateDescription = "$shown дн."
                        },
                    )
                }
            }
        }
    }
}

/**
 * Status settings screen: photo display duration via slider and status lifetime via a bottom
 * sheet, with model messages surfaced as snackbars.
 */
@Composable
fun StatusSettingsScreen(onBack: () -> Unit) {
    val model: SettingsViewModel = hiltViewModel()
    val status by model.shared.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the model, so collection starts once per model instance; because showSnackbar
    // suspends until the snackbar is gone, the next message is not handled until the current one
    // finishes.
    LaunchedEffect(model) {
        model.messages.collect { message -> snackbar.showSnackbar(message) }
    }
    // rememberSaveable keeps the sheet open across activity recreation, while the slider override
    // below uses plain remember and is dropped.
    val (showTtl, setShowTtl) = rememberSaveable { mutableStateOf(false) }
    // Slider position while dragging; null when idle
    val sliderPhotoState = remember { mutableStateOf<Float?>(null) }
    // The state object is kept alongside the destructured pair so onValueChangeFinished can read
    // its value at call time rather than the value captured when the lambda was created.
    val (sliderPhoto, setSliderPhoto) = sliderPhotoState
    val photoSeconds = sliderPhoto?.roundToInt() ?: status.statusPhotoSeconds
    GroupedSettingsScaffold(
        title = "Статусы",
        navigationIcon = { BackButton(onBack) },
        snackbar = snackbar,
        largeTitle = false,
    ) {
        SettingsGroup(
            header = "Показ фото",
            footer = "Сколько секунд фотография держится на экране, прежде чем лента листает дальше. Действует у всех участников.",
        ) {
            item {
                SettingsRow(
                    title = "Показывать фото",
                    icon = XionIcons.timerOutlined,
                    iconColor = SettingsColors.Pink,
                    value = "$photoSeconds с",
                )
            }
            item(16.dp) {
                SettingsBlockContent {
                    // During a drag each rounded position is sent to previewStatusPhotoSeconds,
                    // and only on release is the last position saved once with
                    // saveStatusPhotoSeconds; the override is then cleared so the row falls back
                    // to the shared value. Steps are 30 - 2 - 1 = 27, giving 29 stops, one per
                    // whole second from 2 to 30.
                    Slider(
                        value = sliderPhoto ?: status.statusPhotoSeconds.coerceIn(PHOTO_MIN, PHOTO_MAX).toFloat(),
                        onValueChange = { value ->
                            setSliderPhoto(value)
                            model.previewStatusPhotoSeconds(value.roundToInt())
                        },
                        onValueChangeFinished = {
                            sliderPhotoState.value?.let { value -> model.saveStatusPhotoSeconds(value.roundToInt()) }
                            setSliderPhoto(null)
                        },
                        valueRange = PHOTO_MIN.toFloat()..PHOTO_MAX.toFloat(),
                        steps = PHOTO_MAX - PHOTO_MIN - 1,
                        modifier = Modifier.semantics {
                            contentDescription = "Показ фото в «Статусах»"
                            // The spoken state uses RuPlural's wording for the count, while the
                            // visible row uses the short "с" suffix.
                            stateDescription = RuPlural.seconds.count(photoSeconds)
                        },
                    )
                }
            }
        }
        GroupSpacer()
        SettingsGroup(footer = "Статусы удаляются сами через это время.") {
            item {
                SettingsRow(
                    title = "Статусы исчезают через",
                    icon = XionIcons.autoDeleteOutlined,
                    iconColor = SettingsColors.Gray,
                    value = RuFormats.statusTtlLabel(status.statusTtlHours),
                    onClick = { setShowTtl(true) },
                )
            }
        }
    }
    // The sheet sits outside the scaffold content and exists only while the flag is set; a pick
    // saves via saveStatusTtlHours and the dismiss callback clears the flag.
    if (showTtl) {
        StatusTtlSheet(
            hours = status.statusTtlHours,
            onPick = model::saveStatusTtlHours,
            onDismiss = {
                setShowTtl(false)
            },
        )
    }
}

/**
 * Bottom sheet listing RuFormats.statusTtlOptions as radio items, with the entry whose key equals
 * hours marked selected. Tapping an item first animates the sheet away, then dismisses it and
 * reports the key. Swiping or tapping outside goes straight to onDismiss without reporting
 * anything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StatusTtlSheet(hours: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // Hides the sheet, then dismisses it and runs [after]
    fun close(after: () -> Unit = {}) {
        // invokeOnCompletion runs after the hide animation ends or its coroutine is cancelled, so
        // onDismiss removes the sheet only once it is off screen; after runs next, which means
        // onPick fires after the flag is cleared.
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            onDismiss()
            after()
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(
            "Через сколько удалять статусы",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        )
        Column(Modifier.selectableGroup().padding(bottom = 16.dp)) {
            // Each option's key is compared with hours to pick the filled icon and primary tint;
            // the icon has no content description because the selectable modifier already reports
            // the selected state.
            RuFormats.statusTtlOptions.forEach { option ->
                ListItem(
                    headlineContent = { Text(option.value) },
                    leadingContent = {
                        Icon(
                            if (option.key == hours) XionIcons.checkCircle else XionIcons.circleOutlined,
                            contentDescription = null,
                            tint = if (option.key == hours) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    modifier = Modifier.selectable(
                        selected = option.key == hours,
                        role = Role.RadioButton,
                        onClick = { close { onPick(option.key) } },
                    ),
                )
            }
        }
    }
}

/**
 * Inclusive lower bound, in seconds, for the photo slider; it also clamps the stored value before
 * it positions the thumb.
 */
private const val PHOTO_MIN = 2

/**
 * Inclusive upper bound, in seconds; together with PHOTO_MIN it sets both the range and the step
 * count.
 */
private const val PHOTO_MAX = 30
