package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.FloatingContextMenu103
import ru.garsario.garsario.ui.motion.ListItem

private const val CAPTION_MAX = 300

// ─────────────────────────────────────────────────────────────────────────────
// Создать статус (видео-ролик или фото) — FloatingContextMenu
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun AddStatusSheet(
    photoSeconds: Int,
    maxVideoSec: Int,
    onDismiss: () -> Unit,
    onChoice: (AddChoice) -> Unit,
    anchorBounds: IntRect? = null,
) {
    // Every item closes the menu before reporting the choice, so callers of onChoice never have to
    // dismiss it themselves.
    fun pick(c: AddChoice) { onDismiss(); onChoice(c) }

    // expanded is always true: the caller shows or hides the menu by composing this function or
    // not, and onDismiss is its request to stop.
    FloatingContextMenu103(
        expanded = true,
        onDismiss = onDismiss,
        anchorBounds = anchorBounds,
    ) {
        Column(Modifier.padding(bottom = 8.dp)) {
            // Only the camera rows get a subtitle. Gallery rows pass none, so they stay
            // single-line.
            SheetAction(XionIcons.videocamOutlined, "Снять ролик", subtitle = recordSheetHint(maxVideoSec), onClick = { pick(AddChoice.VideoCamera) })
            SheetAction(XionIcons.videoLibraryOutlined, "Ролик из галереи", onClick = { pick(AddChoice.VideoGallery) })
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp)
            )
            SheetAction(XionIcons.photoCameraOutlined, "Сделать фото", subtitle = RuFormats.statusPhotoHint(photoSeconds), onClick = { pick(AddChoice.PhotoCamera) })
            SheetAction(XionIcons.photoLibraryOutlined, "Фото из галереи", onClick = { pick(AddChoice.PhotoGallery) })
        }
    }
}

@Composable
private fun SheetAction(
    icon: ImageVector,
    label: String,
    subtitle: String? = null,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    // One colour drives both the label and the icon tint, so a danger row is tinted as a whole.
    val color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    // The transparent container lets the menu's own surface show through. The icon has no content
    // description because the label already names the action.
    ListItem(
        headlineContent = { Text(label, color = color) },
        supportingContent = subtitle?.let { s -> { Text(s) } },
        leadingContent = {
            Box(
                modifier = Modifier.size(36.dp),
                contentAlignment = Alignment.Center
            ) { androidx.compose.material3.Icon(icon, null, tint = color) }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick)
    )
}
