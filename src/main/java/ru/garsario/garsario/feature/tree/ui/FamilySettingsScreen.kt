/*
 * Renders the family tree settings screen and passes every user action to FamilySettingsViewModel.
 * The view model's prefs and busy flows are collected as state, and its messages flow is shown as
 * snackbars. From prefs the screen builds three sections: default visibility chips, a background
 * preview with pick and reset buttons, and a slider for background lightening. The preview and the
 * slider both read the same prefs values, so the preview follows any change the view model makes
 * to bgLighten. While busy is true, a progress bar appears under the app bar and a transparent
 * overlay swallows touches on the content area.
 */
package ru.garsario.garsario.feature.tree.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import ru.garsario.garsario.R
import ru.garsario.garsario.core.config.AppConfig
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.tree.family.FamilyPrefs
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.TextButton

/** Настройки семейного дерева.
 *
 *  - «Видимость» — chip-группа по вариантам колен, активный чип = visibilityKolen;
 *    значение по умолчанию для всех.
 *  - «Фон дерева — Выбрать фон / Сбросить фон» (выбор через системный PhotoPicker).
 *    Если фон не задан — встроенная листва (tree_foliage). Под заголовком — всегда
 *    превью текущего фона.
 *  - «Прозрачность фона» — слайдер 0..85 %: белая заливка поверх превью. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FamilySettingsScreen(
    onBack: () -> Unit,
    vm: FamilySettingsViewModel = hiltViewModel(),
) {
    // Every section reads prefs, so each new value emitted by the view model recomposes the whole
    // screen; collection pauses while the lifecycle is below STARTED.
    val prefs by vm.prefs.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Remembered so that the snackbar queue and the current snackbar survive recomposition.
    val snackbar = remember { SnackbarHostState() }
    // Captured here so the back button can check the lifecycle state at click time rather than at
    // composition time.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // The photo picker returns null when the user cancels, and in that case nothing is sent to the
    // view model.
    val bgPicker = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        if (uri != null) vm.pickBackground(uri)
    }

    // Keyed on vm, so collection restarts only when the view model instance changes. showSnackbar
    // suspends until the snackbar is dismissed, so messages are shown one at a time and in the
    // order they arrive.
    LaunchedEffect(vm) {
        vm.messages.collect { snackbar.showSnackbar(it) }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Text(
                            "Настройки · ${vm.familyName}",
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    },
                    navigationIcon = {
                        // Назад срабатывает только в состоянии RESUMED.
                        IconButton(onClick = {
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onBack()
                        }) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
                        }
                    }
                )
                // When idle, the 4dp spacer reserves room under the app bar, so the area does not
                // collapse when the progress bar goes away.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                else Spacer(Modifier.height(4.dp))
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The extra bottom padding leaves scroll room below the slider row.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 40.dp)
            ) {
                // ---- Видимость ----
                SectionHeader("Видимость")
                Spacer(Modifier.height(4.dp))
                Text(
                    "До какого колена по умолчанию вы видны остальным участникам. " +
                        "У каждого родственника значение можно переопределить в его карточке.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Builds one chip per option. A chip is selected only when visibilityKolen
                    // equals that option exactly, so a stored value missing from KOLEN_OPTIONS
                    // leaves no chip selected.
                    FamilyPrefs.KOLEN_OPTIONS.forEach { k ->
                        val sel = prefs.visibilityKolen == k
                        // The check icon is passed only to the selected chip; other chips get null
                        // and show no leading icon.
                        FilterChip(
                            selected = sel,
                            onClick = { vm.setVisibility(k) },
                            label = { Text(RuPlural.kolenLabel(k), style = MaterialTheme.typography.bodyLarge) },
                            leadingIcon = if (sel) ({ Icon(Icons.Outlined.Check, null) }) else null
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))

                // ---- Фон дерева ----
                SectionHeader("Фон дерева")
                Spacer(Modifier.height(8.dp))
                // Takes the whole prefs object because it needs both bgUrl and bgLighten.
                BackgroundPreview(prefs)
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically
                ) {
                    // ImageOnly limits the system picker to images, so videos cannot be chosen as
                    // the background.
                    Button(
                        onClick = {
                            bgPicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
                        },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text("Выбрать фон") }
                    // The reset button is shown only when a custom background URL is stored; a
                    // null bgUrl already means the built-in foliage is used.
                    if (prefs.bgUrl != null) {
                        TextButton(
                            onClick = vm::resetBackground,
                            modifier = Modifier.heightIn(min = 48.dp)
                        ) { Text("Сбросить фон") }
                    }
                }

                Spacer(Modifier.height(24.dp))

                // ---- Прозрачность фона ----
                SectionHeader("Прозрачность фона")
                Text(
                    "Насколько высветлять фон, чтобы карточки читались.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The value is clamped to the slider's range so the thumb stays on the track. For
                // example, a stored 0.9 appears as 0.85 here, while the preview clamps to 0..1 and
                // would still draw a 0.9 overlay.
                val clamped = prefs.bgLighten.coerceIn(0.0, 0.85)
                // The same label serves as the visible percentage and as the slider's
                // accessibility state description, so screen readers announce what is shown on
                // screen.
                val percentLabel = RuFormats.treeBgLightenPercent(clamped)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With 16 intermediate steps plus the two ends, the slider has 18 positions
                    // spaced 0.85 / 17 = 0.05 apart. Each drag change calls dragLighten, and only
                    // the release calls commitLighten, so a drag produces many drag calls followed
                    // by one commit.
                    Slider(
                        value = clamped.toFloat(),
                        onValueChange = { vm.dragLighten(it.toDouble()) },
                        onValueChangeFinished = { vm.commitLighten() },
                        valueRange = 0f..0.85f,
                        steps = 16, // 0..85 с шагом 5%
                        modifier = Modifier
                            .weight(1f)
                            .semantics {
                                contentDescription = "Прозрачность фона"
                                stateDescription = percentLabel
                            }
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(percentLabel, style = MaterialTheme.typography.bodyLarge)
                }
            }

            // The overlay is composed after the Column inside the same Box, so it is drawn on top
            // and matchParentSize makes it cover the whole content area. It does not cover the top
            // bar, so back stays available while busy.
            if (busy) {
                Box(
                    Modifier
                        .matchParentSize()
                        .pointerInput(Unit) {
                            // The loop never exits on its own. It consumes every pointer change so
                            // that taps, chips and scroll gestures never reach the content
                            // underneath. The coroutine is cancelled when busy turns false and the
                            // Box leaves composition.
                            awaitPointerEventScope {
                                while (true) {
                                    awaitPointerEvent().changes.forEach { it.consume() }
                                }
                            }
                        }
                )
            }
        }
    }
}

@Composable
private fun SectionHeader(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/** Превью текущего состояния фона: реальный bg_url (если задан) или встроенная
 *  листва (если не задан). Поверх — белый overlay по %-ползунку. */
@Composable
private fun BackgroundPreview(prefs: FamilyPrefs) {
    // Loaded on every call because the foliage serves three roles: the fallback image, the loading
    // placeholder and the error image.
    val foliage = painterResource(R.drawable.tree_foliage)
    // A null result selects the foliage branch below; otherwise the resolved URL is loaded over
    // the network.
    val absolute = AppConfig.mediaUrl(prefs.bgUrl)
    Box(
        Modifier
            .fillMaxWidth()
            .height(120.dp)
            .clip(RoundedCornerShape(12.dp))
    ) {
        if (absolute != null) {
            // The placeholder and the error image are both foliage, so the 120dp box shows foliage
            // while loading and if the load fails, rather than staying empty.
            AsyncImage(
                model = absolute,
                contentDescription = "Фон дерева",
                modifier = Modifier.fillMaxSize(),
                placeholder = foliage,
                error = foliage,
                contentScale = ContentScale.Crop
            )
        } else {
            Image(
                painter = foliage,
                contentDescription = "Фон дерева: листва",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Эффект прозрачности — белая заливка с альфой = bgLighten.
        val alpha = prefs.bgLighten.coerceIn(0.0, 1.0).toFloat()
        // The overlay is skipped at zero alpha. For example, a bgLighten of 0.3 draws white at 30%
        // opacity over the image, and any negative value is clamped to 0 and draws nothing.
        if (alpha > 0f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = alpha))
            )
        }
    }
}
