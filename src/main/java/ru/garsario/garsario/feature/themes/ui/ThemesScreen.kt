/*
 * Appearance settings screen. It collects the view model's flows for the theme list, the chosen
 * pair, appearance, text scale and wallpaper settings, and renders each in a card. Every change
 * goes straight to a ThemesViewModel setter, so the screen keeps no copy of those values. Its only
 * local state is picking, which opens DarkTimeDialog for one bound of the dark schedule. The
 * private rows, sliders and tiles below are stateless and fed by the screen, and view model
 * messages show in a snackbar.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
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
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import ru.garsario.garsario.core.theme.Appearance
import ru.garsario.garsario.core.theme.ChatWallpaperMode
import ru.garsario.garsario.core.theme.ThemeMode
import ru.garsario.garsario.feature.settings.ui.BackButton
import ru.garsario.garsario.feature.settings.ui.SettingsCard
import ru.garsario.garsario.feature.settings.ui.SettingsSection
import ru.garsario.garsario.feature.settings.ui.TextSizeSteps
import ru.garsario.garsario.feature.themes.data.AppThemeDto
import ru.garsario.garsario.feature.themes.data.ThemeGroup
import ru.garsario.garsario.feature.themes.data.ThemePairs
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.TextButton

/**
 * A 24-hour pattern with leading zeros, e.g. 7:05 in the evening shows as 19:05.
 */
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

/** Short note on the current appearance for the settings row: the mode, or the dark hours of a schedule. */
fun appearanceShortLabel(appearance: Appearance): String = when (appearance.mode) {
    ThemeMode.System -> "Как в телефоне"
    ThemeMode.Light -> "Светлая"
    ThemeMode.Dark -> "Тёмная"
    // Example: a schedule from 22:00 to 07:00 reads "Тёмная 22:00–07:00".
    ThemeMode.Schedule -> "Тёмная ${appearance.from.format(timeFormat)}–${appearance.to.format(timeFormat)}"
}

/** Appearance: light or dark (with a dark-hours schedule), the theme pair, text size and the chat background. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemesScreen(onBack: () -> Unit, vm: ThemesViewModel = hiltViewModel()) {
    val list by vm.list.collectAsStateWithLifecycle()
    val pair by vm.pair.collectAsStateWithLifecycle()
    val appearance by vm.appearance.collectAsStateWithLifecycle()
    val scale by vm.textScale.collectAsStateWithLifecycle()
    val wallpaper by vm.wallpaper.collectAsStateWithLifecycle()
    val motion by vm.wallpaperMotion.collectAsStateWithLifecycle()
    val strength by vm.wallpaperStrength.collectAsStateWithLifecycle()
    val autumn by vm.autumnSettings.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on vm, so the collector starts once per view model. showSnackbar suspends until the
    // snackbar is done, so each message waits for the previous one.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    // Which bound of the dark schedule is being picked: true = start, false = end.
    var picking by rememberSaveable { mutableStateOf<Boolean?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = ComposableSingletonsThemesScreen.appearanceTitle, navigationIcon = { BackButton(onBack) })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            ComposableSingletonsThemesScreen.themeModeSection()
            SettingsCard {
                // There is one radio row per ThemeMode entry. Tapping calls setMode, and the mark
                // moves once appearance is emitted again.
                ThemeMode.entries.forEach { mode ->
                    ChoiceRow(mode.title, appearance.mode == mode) { vm.setMode(mode) }
                }
                // The start and end rows appear only in Schedule mode. A tap sets picking to true
                // or false to choose which bound the dialog edits.
                if (appearance.mode == ThemeMode.Schedule) {
                    ValueRow("Тёмная с", appearance.from.format(timeFormat)) { picking = true }
                    ValueRow("Тёмная до", appearance.to.format(timeFormat)) { picking = false }
                }
            }

            SettingsSection(title = "Тема")
            // Shows a loading indicator, an error with a retry that calls load, or the tiles
            // marked with the selected pair key.
            when (val s = list) {
                ThemesViewModel.ListState.Loading -> ComposableSingletonsThemesScreen.loadingIndicator()
                is ThemesViewModel.ListState.Failed -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { vm.load() }, content = ComposableSingletonsThemesScreen.retryButtonContent)
                }
                is ThemesViewModel.ListState.Loaded -> ThemeTiles(s.groups, s.themes, pair.key, vm)
            }

            ComposableSingletonsThemesScreen.textSizeSection()
            SettingsCard {
                // The stored scale snaps to the nearest step, so a scale between two steps still
                // marks one label and one slider position.
                val index = TextSizeSteps.indexOf(scale)
                Column(Modifier.padding(16.dp)) {
                    // The sample label is drawn at body size times the current scale, as a preview
                    // of the effect.
                    Text(TextSizeSteps.labels[index], style = MaterialTheme.typography.bodyLarge.copy(fontSize = MaterialTheme.typography.bodyLarge.fontSize * scale.toFloat()))
                    // Slider positions are step indices: range 0..size-1 with size-2 inner steps,
                    // so 5 labels give stops 0 to 4. The rounded index goes to setTextScaleIndex.
                    Slider(
                        value = index.toFloat(),
                        onValueChange = { vm.setTextScaleIndex(it.roundToInt()) },
                        valueRange = 0f..(TextSizeSteps.labels.size - 1).toFloat(),
                        steps = TextSizeSteps.labels.size - 2,
                    )
                }
            }

            ComposableSingletonsThemesScreen.chatBackgroundSection()
            SettingsCard {
                ChatWallpaperMode.entries.forEach { mode ->
                    ChoiceRow(mode.title, wallpaper == mode) { vm.setWallpaper(mode) }
                }
                // The motion switch and strength slider show only for wallpapers whose
                // supportsMotion is true.
                if (wallpaper.supportsMotion) {
                    // The whole row is toggleable and the Switch has a null handler, so a tap
                    // anywhere flips the value once and accessibility sees a single switch.
                    Row(
                        Modifier.fillMaxWidth().toggleable(motion, role = Role.Switch, onValueChange = vm::setWallpaperMotion).padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Движение при наклоне", Modifier.weight(1f))
                        Switch(checked = motion, onCheckedChange = null)
                    }
                    PercentSlider("Заметность фона", strength, vm::setWallpaperStrength)
                }
                // The leaf sliders appear only for the AutumnLandscape wallpaper.
                if (wallpaper == ChatWallpaperMode.AutumnLandscape) {
                    PercentSlider("Листьев", autumn.density, vm::setAutumnDensity)
                    PercentSlider("Скорость листьев", autumn.speed, vm::setAutumnSpeed)
                    PercentSlider("Проявленность листьев", autumn.lightening, vm::setAutumnLightening)
                }
            }
        }
    }

    // The dialog shows while picking is non-null. Because picking is saveable, an open dialog
    // survives recreation. Both dismiss and pick reset it to null, and a pick then calls the
    // setter for the chosen bound.
    picking?.let { start ->
        DarkTimeDialog(
            initial = if (start) appearance.from else appearance.to,
            onDismiss = { picking = null },
            onPicked = { t ->
                picking = null
                if (start) vm.setDarkFrom(t) else vm.setDarkTo(t)
            },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ThemeTiles(groups: List<ThemeGroup>, themes: List<AppThemeDto>, selectedKey: String, vm: ThemesViewModel) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each group's choose action is remembered per vm and group, so a tile keeps the same
        // callback across recompositions.
        groups.forEach { group ->
            val chooseThis = remember(vm, group) { ThemeChooseAction(vm, group) }
            PairTile(group, themes, group.key == selectedKey, chooseThis)
        }
    }
}

/** One theme pair: its day and night colours side by side, the name below; a ring marks the chosen one. */
@Composable
internal fun PairTile(group: ThemeGroup, themes: List<AppThemeDto>, selected: Boolean, chooseThis: () -> Unit) {
    // The light and dark pair is computed once per group and theme list.
    val pair = remember(group, themes) { ThemePairs.pairFor(group, themes) }
    val ring = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    Column(
        Modifier.width(96.dp).selectable(selected, role = Role.RadioButton, onClick = chooseThis),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A selected tile gets a 3 dp ring in the primary colour; any other tile gets a 1 dp
        // outline-variant ring.
        Row(
            Modifier.size(96.dp, 64.dp)
                .border(if (selected) 3.dp else 1.dp, ring, RoundedCornerShape(16.dp))
                .padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The light half comes first, then the dark half. Each is a background swatch with a
            // dot in that theme's primary colour.
            listOf(pair.light, pair.dark).forEach { p ->
                Box(
                    Modifier.weight(1f).fillMaxSize().background(p.background, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) { Box(Modifier.size(16.dp).background(p.primary, CircleShape)) }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(group.title, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

@Composable
private fun ChoiceRow(title: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The RadioButton has no click handler; the row's selectable takes taps and carries the
        // semantics.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Text(title, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ValueRow(title: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun PercentSlider(title: String, value: Int, onChange: (Int) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The value shows as a whole percent, e.g. "Листьев: 40%".
        Text("$title: $value%")
        // The slider is continuous over 0..100 and reports a rounded integer, e.g. 39.6 gives 40.
        Slider(value = value.toFloat(), onValueChange = { onChange(it.roundToInt()) }, valueRange = 0f..100f)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DarkTimeDialog(initial: LocalTime, onDismiss: () -> Unit, onPicked: (LocalTime) -> Unit) {
    // The picker opens on the current bound, in 24-hour mode.
    val state = rememberTimePickerState(initial.hour, initial.minute, is24Hour = true)
    // Confirm builds a LocalTime from the picker's hour and minute. Cancel, or dismissing the
    // dialog, calls onDismiss with no value.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onPicked(LocalTime.of(state.hour, state.minute)) }, content = ComposableSingletonsThemesScreen.doneButtonContent)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsThemesScreen.cancelButtonContent) },
        text = { TimePicker(state) },
    )
}
