/*
 * Maps each BadgeTone to a container and content colour pair taken from the current MaterialTheme
 * colour scheme. StatusBadge draws a pill-shaped label in that pair, so badges follow light and
 * dark themes.
 */
package ru.garsario.garsario.feature.families.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Цвета контейнера и текста бейджа. */
private data class BadgeColors(val container: Color, val content: Color)

/**
 * This has to be composable because it reads MaterialTheme.colorScheme. The when covers every enum
 * entry with no else, so a new BadgeTone will not compile until it is mapped here.
 */
@androidx.compose.runtime.Composable
private fun badgeColors(tone: BadgeTone): BadgeColors {
    val c = androidx.compose.material3.MaterialTheme.colorScheme
    return when (tone) {
        BadgeTone.Primary -> BadgeColors(c.primaryContainer, c.onPrimaryContainer)
        BadgeTone.Secondary -> BadgeColors(c.secondaryContainer, c.onSecondaryContainer)
        // Warning has no colour role of its own in the scheme and borrows the tertiary container
        // roles.
        BadgeTone.Warning -> BadgeColors(c.tertiaryContainer, c.onTertiaryContainer)
        BadgeTone.Error -> BadgeColors(c.errorContainer, c.onErrorContainer)
    }
}

/** Маленькая плашка статуса (заявка, роль) в цветах [tone]. */
@androidx.compose.runtime.Composable
fun StatusBadge(text: String, tone: BadgeTone) {
    val colors = badgeColors(tone)
    // RoundedCornerShape(50) means 50 percent corners, so the surface has fully round ends at any
    // text width.
    androidx.compose.material3.Surface(
        color = colors.container,
        contentColor = colors.content,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(50),
    ) {
        androidx.compose.material3.Text(
            text,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
