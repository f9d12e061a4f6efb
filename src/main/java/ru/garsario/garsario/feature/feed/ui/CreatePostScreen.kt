/*
 * Renders a full-screen post composer driven by CreatePostViewModel. The screen reads the view
 * model's state, draws its form, and sends each edit, audience choice, photo pick and submit back
 * as view-model calls. One-shot messages from vm.messages appear as snackbars, and the screen
 * calls onDone once form.done becomes true. AudienceChips offers a feed option, encoded as a null
 * family, plus one chip per family. PhotosPicker lists chosen images and has an add button, but it
 * is composed only when FEED_PHOTOS_ENABLED is true, and that constant is false. Inputs are
 * disabled while form.saving is true.
 */
package ru.garsario.garsario.feature.feed.ui

import ru.garsario.garsario.feature.settings.ui.TooltipIconButton
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FilledTonalIconButton
import ru.garsario.garsario.ui.motion.FilterChip
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.OutlinedButton
import ru.garsario.garsario.ui.motion.TextButton
import ru.garsario.garsario.ui.motion.TextField

/**
 * Keep the composer text-only: photo attachments are switched off.
 */
private const val FEED_PHOTOS_ENABLED = false

/**
 * Составление поста — полноэкранный экран.
 *
 * Форма живёт в CreatePostViewModel; кнопка «Опубликовать» показывает
 * индикатор, пока идёт сохранение.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreatePostScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    vm: CreatePostViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state emission recomposes
    // the screen, so every widget below reads the latest form.
    val state by vm.state.collectAsStateWithLifecycle()
    val form = state.form
    // The host is remembered so snackbars queued by the collector below survive recomposition; a
    // new host on each recomposition would drop them.
    val snackbarHostState = remember { SnackbarHostState() }
    // This requester is attached to the TextField through its modifier. requestFocus throws if the
    // requester is not yet attached to a node, which is why the focus effect below wraps the call
    // in runCatching.
    val focusRequester = remember { FocusRequester() }

    // The launcher lets the user pick up to 10 items per launch and appends the returned URIs
    // through vm.addPhotos. A cancelled pick returns an empty list. remember(vm) keeps the same
    // callback lambda while the view model instance stays the same.
    val pickPhotos = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(10),
        onResult = remember(vm) {
            { uris: List<Uri> -> vm.addPhotos(uris) }
        },
    )

    // Keyed on vm, so the collector restarts only if the view model instance changes. showSnackbar
    // suspends until the current snackbar is dismissed, so messages are shown one at a time in
    // emission order.
    LaunchedEffect(vm) {
        vm.messages.collect { snackbarHostState.showSnackbar(it) }
    }

    // Пост опубликован — закрываем экран через onDone.
    LaunchedEffect(form.done) {
        // The effect also runs on first composition, when done is false, so the check ensures
        // onDone fires only after a successful publish.
        if (form.done) onDone()
    }

    // Клавиатура сразу под пальцы.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // The top bar holds back navigation and the publish action. The body column gets the scaffold
    // padding, then keyboard padding, so the form stays above the IME.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новый пост") },
                navigationIcon = {
                    TooltipIconButton(
                        icon = XionIcons.arrowBack,
                        label = "Назад",
                        onClick = onBack,
                    )
                },
                actions = {
                    TextButton(
                        onClick = vm::submit,
                        enabled = form.canSubmit,
                    ) {
                        // The spinner takes the label's place inside the same button, so the
                        // action keeps its slot while saving. The button is separately disabled
                        // whenever form.canSubmit is false.
                        if (form.saving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("Опубликовать")
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .consumeWindowInsets(inner)
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The audience row appears only when families is non-null. An empty list still shows
            // the single feed chip.
            state.families?.let { families ->
                AudienceChips(
                    families = families.map { it.id to it.name },
                    selected = form.familyId,
                    enabled = !form.saving,
                    onSelect = vm::onFamily,
                )
                // The spacer is inside the let block, so no gap is left when the chips are absent.
                Spacer(Modifier.height(12.dp))
            }

            // weight(1f) makes the text field take all leftover column height, which pushes the
            // progress block and photo picker to the bottom. All container and indicator colors
            // are transparent, so the field looks like a bare text area.
            TextField(
                value = form.text,
                onValueChange = vm::onText,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .focusRequester(focusRequester),
                enabled = !form.saving,
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = {
                    Text(
                        if (FEED_PHOTOS_ENABLED) "Подпишите событие или просто добавьте фото…"
                        else "Напишите пост…",
                    )
                },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                ),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                ),
            )

            // Shown only while form.progress is non-null: an indeterminate bar with the progress
            // string beneath it.
            if (form.progress != null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                Text(
                    text = form.progress,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
            }

            // With the constant false this branch is never composed, so the pickPhotos launcher
            // stays registered but unused.
            if (FEED_PHOTOS_ENABLED) {
                PhotosPicker(
                    photos = form.photos,
                    enabled = !form.saving,
                    canAdd = form.photos.size < CreatePostViewModel.MAX_PHOTOS,
                    onAdd = {
                        pickPhotos.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    onRemove = vm::removePhoto,
                )
            }
        }
    }
}

/**
 * Exactly one chip is highlighted when selected is null or matches one id. If selected matches no
 * id, no chip is highlighted. Tapping the feed chip passes null to onSelect.
 */
@Composable
private fun AudienceChips(
    families: List<Pair<String, String>>,
    selected: String?,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = selected == null,
            onClick = { onSelect(null) },
            label = { Text("В ленту") },
            enabled = enabled,
        )
        // Each pair is destructured as (id, name). Only the name is displayed; the id drives
        // selection.
        families.forEach { (id, name) ->
            FilterChip(
                selected = selected == id,
                onClick = { onSelect(id) },
                label = { Text(name) },
                enabled = enabled,
            )
        }
    }
}

/**
 * Remove buttons are governed by enabled alone. The add button needs both enabled and canAdd.
 */
@Composable
private fun PhotosPicker(
    photos: List<Uri>,
    enabled: Boolean,
    canAdd: Boolean,
    onAdd: () -> Unit,
    onRemove: (Uri) -> Unit,
) {
    if (photos.isNotEmpty()) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are the URI strings, and LazyRow requires unique keys, so photos must not
            // contain the same URI twice.
            items(photos, key = { it.toString() }) { uri ->
                Box(Modifier.size(96.dp), contentAlignment = Alignment.TopStart) {
                    // The 88 dp image sits at the bottom-start of a 96 dp box, which leaves an 8
                    // dp margin at the top and right. The close button overlaps the image's corner
                    // within that margin.
                    AsyncImage(
                        model = uri,
                        contentDescription = "Выбранное фото",
                        modifier = Modifier
                            .size(88.dp)
                            .align(Alignment.BottomStart)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentScale = ContentScale.Crop,
                    )
                    // The 36 dp button is aligned top-end, so it overlaps the image corner.
                    // Clicking it passes this item's URI to onRemove.
                    FilledTonalIconButton(
                        onClick = { onRemove(uri) },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(36.dp),
                        enabled = enabled,
                    ) {
                        Icon(
                            imageVector = XionIcons.closeSmall,
                            contentDescription = "Убрать фото",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    // With canAdd computed as photos.size < MAX_PHOTOS, the button turns off once the count
    // reaches the limit, and it is also off while saving.
    OutlinedButton(
        onClick = onAdd,
        enabled = enabled && canAdd,
    ) {
        Icon(XionIcons.photoLibraryOutlined, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        // The label switches to "add more" once at least one photo is selected.
        Text(
            if (photos.isEmpty()) "Добавить фото" else "Добавить ещё фото",
        )
    }
}
