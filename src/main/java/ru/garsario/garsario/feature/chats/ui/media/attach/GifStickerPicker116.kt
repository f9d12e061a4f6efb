/*
 * Shows a dialog where the user either picks a built-in sticker from a searchable grid or opens a
 * GIF from the phone, previews it and sends it. The outer composable ties the dialog to a Hilt
 * view model: a picked document goes to vm.selectGif, and sticker taps, clearing and sending go to
 * the view model too. It also collects vm.events through PickerCollector with the latest onReady
 * and onDismiss. The inner dialog gets the current draft or sticker as parameters and keeps only
 * UI state: the active tab, the search text and whether the GIF preview decoded.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.composables.icons.lucide.Image
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Trash2
import com.composables.icons.lucide.X
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.ui.motion.Button
import ru.garsario.garsario.ui.motion.OutlinedTextField
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

/**
 * The selection, busy flag and error are read from the view model on every recomposition, so the
 * dialog reflects whatever the view model holds at that moment.
 */
@Composable
fun GifStickerPicker116(
    visible: Boolean,
    onDismiss: () -> Unit,
    onReady: (Attachment) -> Unit,
    vm: GifStickerPickerViewModel116 = hiltViewModel(),
) {
    // Wrapping both callbacks in updated state lets the long-running collector below call the
    // newest lambdas without restarting when the caller passes new ones.
    val ready = rememberUpdatedState(onReady)
    val close = rememberUpdatedState(onDismiss)
    // Keyed on vm only, so collection restarts just when the view model changes. Each event's
    // lease is claimed as its attachment is handed over; the picker closes only after that.
    LaunchedEffect(vm) { vm.events.collect(PickerCollector(vm, ready, close)) }
    // Holds errors from launching the system picker; these never reach the view model, so they
    // live here and are cleared on each new attempt.
    var pickError by remember { mutableStateOf<String?>(null) }
    val picker = LocalGifDocument116()
    // The launcher and the event collection are set up before the visibility check, so they stay
    // registered while the dialog is hidden and a result arriving then still reaches vm.selectGif.
    val gifLauncher = rememberLauncherForActivityResult(
        contract = picker,
        onResult = vm::selectGif,
    )
    // Returning here skips only the dialog; all remember calls above run on every composition,
    // which keeps their slots stable when visibility toggles.
    if (!visible) return
    val draft = vm.gif
    val sticker = vm.sticker
    val busy = vm.busy
    // A view-model error wins over a local picker error. For example, if both are set, only
    // vm.error is shown.
    val message = vm.error ?: pickError
    // The picker is asked only for the GIF MIME type; each of the two expected launch failures
    // becomes a user-facing message instead of a crash.
    val select = {
        pickError = null
        try {
            gifLauncher.launch(arrayOf("image/gif"))
        } catch (_: ActivityNotFoundException) {
            pickError = "На телефоне нет приложения для выбора файлов."
        } catch (_: SecurityException) {
            pickError = "Нет доступа к выбранному файлу."
        }
    }
    // The trailing lambda is the dismiss action, which discards the current selection before
    // telling the caller to close.
    GifStickerPickerDialog116(draft, sticker, busy, message, select, vm::selectSticker, vm::discard, vm::sendSelection) {
        vm.discard()
        onDismiss()
    }
}

/**
 * Renders the picker from the passed-in selection; when both draft and sticker are null it shows
 * the chooser for the active tab, otherwise a preview of the choice.
 */
@Composable
fun GifStickerPickerDialog116(
    draft: GifDraft116?,
    sticker: BuiltinSticker116?,
    busy: Boolean,
    error: String?,
    onPickGif: () -> Unit,
    onSticker: (BuiltinSticker116) -> Unit,
    onClear: () -> Unit,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    // true while the GIF tab is selected, false for the sticker tab
    var mode by rememberSaveable { mutableStateOf(false) }
    // The search text and the tab survive configuration changes and process recreation, unlike the
    // preview flags below.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on the draft's file path, so choosing a different GIF resets both flags to false until
    // the new file reports its load state.
    var gifReady by remember(draft?.file?.path) { mutableStateOf(false) }
    var gifFailed by remember(draft?.file?.path) { mutableStateOf(false) }
    // Turning off the platform default width lets the surface's 95% width fraction apply to the
    // whole window rather than to the narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.88f).testTag("gif-sticker-picker116"), RoundedCornerShape(28.dp)) {
            Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("GIF и стикеры", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onDismiss) { Icon(Lucide.X, null) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    // Switching tabs also clears any current selection, so a sticker chosen on one
                    // tab never stays pending while the other tab is shown; both tabs are disabled
                    // while busy.
                    TextButton(onClick = {
                        mode = false
                        onClear()
                    }, Modifier.semantics { selected = !mode }, enabled = !busy) { Text("Стикеры") }
                    TextButton(onClick = {
                        mode = true
                        onClear()
                    }, Modifier.semantics { selected = mode }, enabled = !busy) { Text("GIF") }
                }
                if (draft == null && sticker == null) {
                    if (mode) {
                        Column(
                            Modifier.weight(1f).fillMaxWidth(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("Выберите сохранённый GIF на телефоне. Перед отправкой появится предпросмотр.", textAlign = TextAlign.Center)
                            Spacer(Modifier.height(16.dp))
                            Button(onClick = onPickGif, enabled = !busy) {
                                Icon(Lucide.Image, null, Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Открыть GIF")
                            }
                            Spacer(Modifier.height(12.dp))
                            Text("До 8 МБ, 1 Мп, 240 кадров. Для длинного GIF выберите меньший размер.", textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                        }
                    } else {
                        // Input is cut to its first 80 characters, so pasting longer text keeps
                        // only that prefix.
                        OutlinedTextField(
                            query,
                            { query = it.take(80) },
                            Modifier.fillMaxWidth(),
                            label = { Text("Поиск по стикерам") },
                            singleLine = true,
                        )
                        // The filtered list is recomputed only when the query changes.
                        val list = remember(query) { filterStickers116(query) }
                        if (list.isEmpty()) {
                            Box(Modifier.weight(1f), Alignment.Center) { Text("Нет подходящих стикеров") }
                        } else {
                            // Adaptive cells fit as many columns of at least 96 dp as the width
                            // allows; for example, a 320 dp row with 8 dp spacing fits three
                            // columns.
                            LazyVerticalGrid(
                                GridCells.Adaptive(96.dp),
                                Modifier.weight(1f).padding(top = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Sticker names serve as lazy-grid keys, so they must be unique in
                                // the filtered list, because the grid rejects duplicate keys.
                                items(list, key = { it.name }) { item ->
                                    Surface(
                                        onClick = { onSticker(item) },
                                        enabled = !busy,
                                        modifier = Modifier.aspectRatio(0.85f).semantics { contentDescription = "Стикер: ${item.title}" },
                                        shape = RoundedCornerShape(18.dp),
                                    ) {
                                        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                            Image(painterResource(item.drawable), null, Modifier.weight(1f).fillMaxWidth(), contentScale = ContentScale.Fit)
                                            Text(item.title, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // If both a sticker and a draft are present, the sticker preview is the
                        // one shown.
                        if (sticker != null) {
                            Image(
                                painterResource(sticker.drawable),
                                "Стикер: ${sticker.title}",
                                Modifier.size(224.dp).testTag("sticker-preview116"),
                                contentScale = ContentScale.Fit,
                            )
                        } else if (draft != null) {
                            // The load-state callback drives the two flags: Success sets ready,
                            // Error sets failed, and Loading clears both.
                            AsyncImage(
                                model = draft.file,
                                contentDescription = "Предпросмотр GIF",
                                modifier = Modifier.fillMaxSize().testTag("gif-preview116"),
                                contentScale = ContentScale.Fit,
                                onState = {
                                    gifReady = it is AsyncImagePainter.State.Success
                                    gifFailed = it is AsyncImagePainter.State.Error
                                },
                            )
                        }
                    }
                    // The caption shows the sticker title, or for a GIF the frame count taken from
                    // the draft's info.
                    Text(sticker?.title ?: "GIF · ${draft?.info?.frames} кадров", style = MaterialTheme.typography.titleMedium)
                    if (gifFailed) Text("Не удалось воспроизвести GIF. Выберите другой файл.", color = MaterialTheme.colorScheme.error)
                    // The replace button calls the same clear action as the tabs, which returns
                    // the dialog to the chooser for the current tab.
                    TextButton(onClear, enabled = !busy) { Icon(Lucide.Trash2, null); Spacer(Modifier.width(6.dp)); Text("Заменить") }
                }
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    if (busy) CircularProgressIndicator(Modifier.padding(end = 12.dp).size(24.dp), strokeWidth = 2.dp)
                    // Since && binds tighter than ||, send is enabled for any sticker, but for a
                    // GIF only after its preview loaded. For example, a draft still loading or one
                    // that failed to decode keeps the button disabled.
                    Button(onSend, enabled = !busy && (sticker != null || draft != null && gifReady)) { Text("Отправить") }
                }
            }
        }
    }
}
