/*
 * Connects the attach button to the Android pickers and to AttachViewModel. Launchers for media,
 * files, photo capture and video capture hand their results to the view model, which answers
 * through events, a busy counter and a dialog state. A Ready event becomes one OutgoingMedia and a
 * Send event passes a prepared list; both go to the latest onSend. The button, or content drawn by
 * the caller, opens a bottom sheet whose items close it before they start; the photo editor, GIF
 * picker and size dialog are drawn next to it.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import ru.garsario.garsario.feature.chats.ui.media.MediaRules
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoEditorDialog
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.AlertDialog
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.IconButton
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.ModalBottomSheet
import ru.garsario.garsario.ui.motion.TextButton

/**
 * The attach flow behind the composer's button: a sheet to pick photos and videos, take a photo
 * or a video, pick a GIF or a sticker, a file or a contact; what the [AttachViewModel] prepares
 * goes to [onSend], one message per pick. With [content], the caller draws the button and gets the
 * open and camera actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AttachButtonImpl(
    enabled: Boolean,
    recipient: String?,
    onSend: (List<OutgoingMedia>) -> Unit,
    modifier: Modifier,
    content: (@Composable (() -> Unit, () -> Unit, Boolean) -> Unit)?,
    openContact: () -> Unit,
) {
    val vm: AttachViewModel = hiltViewModel()
    val context = LocalContext.current
    // rememberUpdatedState lets the events collector, which lives as long as vm, call the newest
    // onSend without restarting.
    val send by rememberUpdatedState(onSend)
    var panel by remember { mutableStateOf(false) }
    var gifs by remember { mutableStateOf(false) }
    val busy by vm.busy.collectAsState()
    val dialog by vm.dialog.collectAsState()
    // A uri counts as a video only when its MIME type starts with "video/"; an unknown type counts
    // as a photo. All photos go in one call and each video goes separately. A cancelled pick still
    // calls onPhotosPicked, with an empty list.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        val (videos, photos) = uris.partition { context.contentResolver.getType(it)?.startsWith("video/") == true }
        vm.onPhotosPicked(photos)
        videos.forEach(vm::onVideoPicked)
    }
    // OpenDocument gives null when cancelled, and that null is passed on as it is.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> vm.onFilePicked(uri) }
    // The capture is limited to MediaRules.VIDEO_CAPTURE_LIMIT_SEC, and the result goes to the
    // view model unchanged.
    val takeVideo = rememberLauncherForActivityResult(CaptureVideoContract(MediaRules.VIDEO_CAPTURE_LIMIT_SEC)) { result -> vm.onVideoCaptured(result) }
    // TakePicture reports only success; the target uri comes from vm.newCapture before the launch.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { done -> vm.onPhotoCaptured(done) }
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is AttachEvent.Ready -> send(listOf(OutgoingMedia(event.attachments)))
                is AttachEvent.Send -> send(event.messages)
                is AttachEvent.Snack -> Toast.makeText(context, event.text, Toast.LENGTH_SHORT).show()
            }
        }
    }
    // Any nonzero busy value blocks opening the sheet and the camera, as does enabled being false.
    val ready = enabled && busy == 0
    val open: () -> Unit = { if (ready) panel = true }
    // newCapture can return null, and then no camera starts.
    val camera: () -> Unit = { if (ready) vm.newCapture(video = false)?.let(takePhoto::launch) }
    // The photo editor opens on picked or taken photos and sends them from its own button.
    vm.editor?.let { session ->
        PhotoEditorDialog(session, recipient, vm::closeEditor, vm::sendEditor) {
            // From inside the editor, more photos can be picked, limited to images.
            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    // With content, the caller draws the button and gets open, camera and ready; modifier is used
    // only by the default button.
    if (content != null) {
        content(open, camera, ready)
    } else {
        IconButton(onClick = open, enabled = ready, modifier = modifier) {
            // The spoken label names the recipient when there is one.
            Icon(XionIcons.attachFile, contentDescription = recipient?.let { "Вложение для $it" } ?: "Вложение")
        }
    }
    if (panel) {
        val close = { panel = false }
        ModalBottomSheet(onDismissRequest = close) {
            PanelItem(XionIcons.photoLibraryOutlined, "Фото и видео") {
                // Every item closes the sheet before its action, so the picker or dialog is not
                // drawn under the sheet.
                close()
                pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }
            PanelItem(XionIcons.photoCameraOutlined, "Камера") { close(); camera() }
            // Video capture checks ready again here; the file and contact items do not.
            PanelItem(XionIcons.videocamOutlined, "Снять видео") { close(); if (ready) vm.newCapture(video = true)?.let(takeVideo::launch) }
            PanelItem(XionIcons.emojiEmotionsOutlined, "GIF и стикеры") { close(); gifs = true }
            PanelItem(XionIcons.insertDriveFileOutlined, "Файл") { close(); pickFile.launch(arrayOf("*/*")) }
            PanelItem(XionIcons.contactsOutlined, "Контакт") { close(); openContact() }
        }
    }
    // The GIF picker is always composed and shown by its visible flag. Each GIF or sticker goes
    // out as its own message with one attachment.
    GifStickerPicker116(visible = gifs, onDismiss = { gifs = false }, onReady = { send(listOf(OutgoingMedia(listOf(it)))) })
    // Both dialog kinds carry a byte size, shown in whole megabytes rounded down; for example
    // 52,428,800 bytes shows as 50.
    dialog?.let { current ->
        val bytes = when (current) {
            is AttachDialog.FileTooBig -> current.bytes
            is AttachDialog.VideoTooHeavy -> current.bytes
        }
        AlertDialog(
            onDismissRequest = vm::dismissDialog,
            confirmButton = { TextButton(onClick = vm::dismissDialog) { Text("Понятно") } },
            title = { Text("Слишком большой файл") },
            text = { Text("Размер ${bytes / (1024 * 1024)} МБ, отправить можно до 23 МБ.") },
        )
    }
}

/**
 * The whole full-width item is the click target, not only the icon.
 */
@Composable
private fun PanelItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}
