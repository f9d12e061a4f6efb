package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The editor's colours as ARGB, in the order their names are read out: white, black, red, yellow, green, blue, purple. */
val PALETTE: List<Long> = listOf(0xFFFFFFFF, 0xFF000000, 0xFFE53935, 0xFFFFD600, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA)

/** Brush widths in dp: thin, medium, thick. */
val BRUSH_WIDTHS: List<Float> = listOf(4f, 8f, 14f)

/** An ARGB value as a Compose colour. */
internal fun Long.toColor(): Color = Color(this)

/** A round 48dp tool button on the dark editor, read out as [label]. */
@Composable
fun RoundButton(label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.size(48.dp).clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { content() }
}
