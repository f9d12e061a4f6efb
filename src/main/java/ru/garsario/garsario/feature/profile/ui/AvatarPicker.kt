/*
 * Lets the user pick a new avatar image from the gallery or take one with the camera, and hands
 * the resulting Uri to onPicked. rememberAvatarPicker registers three activity-result launchers
 * (image picker, camera capture, camera permission) and shows AvatarSourceSheet while showSheet is
 * true. The returned AvatarPicker only flips that flag through open() and exposes the anchor's
 * modifier, whose anchor also supplies the bounds the menu is placed against. The camera path runs
 * permission check, then startCamera, then the TakePicture result, sharing the saved target Uri in
 * pendingCameraUri. Every launch failure or refusal is reported as text through onMessage.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.compose.ui.Modifier
import ru.garsario.garsario.ui.motion.FloatingContextAnchor103
import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.Icon
import ru.garsario.garsario.ui.motion.ListItem
import ru.garsario.garsario.ui.motion.rememberFloatingContextAnchor103

/**
 * Handle returned to callers: open() runs the show lambda, which sets the composable's showSheet
 * flag rather than showing anything itself.
 */
internal class AvatarPicker(
    private val show: () -> Unit,
    private val anchor: FloatingContextAnchor103,
) {
    val anchorModifier: Modifier get() = anchor.modifier
    fun open() = show()
}

@Composable
internal fun rememberAvatarPicker(captureUri: () -> Uri, onPicked: (Uri) -> Unit, onMessage: (String) -> Unit): AvatarPicker {
    val context = LocalContext.current
    val anchor = rememberFloatingContextAnchor103()
    // The launcher callbacks are registered once, so they read these holders to call the latest
    // onPicked and onMessage, not the lambdas from the first composition.
    val currentOnPicked = rememberUpdatedState(onPicked)
    val currentOnMessage = rememberUpdatedState(onMessage)
    // Saveable, so an open menu stays open across configuration changes.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    // Target of the running camera capture, kept as a string so it survives recreation
    var pendingCameraUri by rememberSaveable { mutableStateOf<String?>(null) }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) currentOnPicked.value(uri)
    }
    // TakePicture reports only a success flag, so the file Uri is read back from pendingCameraUri
    // and cleared first so it is never reused by a later result.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingCameraUri
        pendingCameraUri = null
        if (saved && file != null) currentOnPicked.value(Uri.parse(file))
    }
    // Fails at two points: building the target Uri, or launching the camera; each reports a
    // message and leaves pendingCameraUri null.
    fun startCamera() {
        val uri = try {
            captureUri()
        } catch (e: Exception) {
            currentOnMessage.value("Не удалось открыть камеру")
            return
        }
        // Stored before launching because the result callback has no other way to learn the
        // target.
        pendingCameraUri = uri.toString()
        try {
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            pendingCameraUri = null
            currentOnMessage.value("Не удалось открыть камеру")
        }
    }
    // A grant continues straight into startCamera; a denial only reports a message.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else currentOnMessage.value("Нужен доступ к камере")
    }
    if (showSheet) {
        AvatarSourceSheet(
            onDismiss = { showSheet = false },
            onGallery = {
                try {
                    galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } catch (e: Exception) {
                    currentOnMessage.value("Не удалось открыть галерею")
                }
            },
            onCamera = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
                else permissionLauncher.launch(Manifest.permission.CAMERA)
            },
            anchorBounds = anchor.bounds,
        )
    }
    // Keyed on anchor, so callers keep the same instance across recompositions; the show lambda
    // writes through the delegated state and stays valid.
    return remember(anchor) { AvatarPicker(show = { showSheet = true }, anchor = anchor) }
}

@Composable
internal fun AvatarSourceSheet(onDismiss: () -> Unit, onGallery: () -> Unit, onCamera: () -> Unit, anchorBounds: IntRect? = null) {
    // Closes the sheet before running the chosen action
    fun pick(action: () -> Unit) {
        onDismiss()
        action()
    }
    FloatingContextMenu103(expanded = true, onDismissRequest = onDismiss, anchorBounds = anchorBounds) {
        Column(Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Фото профиля", modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
            // Keyed on onDismiss and the action, since pick captures both; a change to either
            // rebuilds the click lambda.
            SourceItem(XionIcons.photoLibraryOutlined, "Выбрать из галереи", remember(onDismiss, onGallery) { { pick(onGallery) } })
            SourceItem(XionIcons.photoCameraOutlined, "Сделать фото", remember(onDismiss, onCamera) { { pick(onCamera) } })
        }
    }
}

/**
 * Transparent container lets the menu's background show through; the icon has no content
 * description because the label text names the action.
 */
@Composable
private fun SourceItem(icon: ImageVector, label: String, onClick: () -> Unit) = ListItem(
    { Text(label, style = MaterialTheme.typography.bodyLarge) },
    Modifier.clickable(role = Role.Button, onClick = onClick),
    leadingContent = { Icon(icon, null, tint = MaterialTheme.colorScheme.primary) },
    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
)
