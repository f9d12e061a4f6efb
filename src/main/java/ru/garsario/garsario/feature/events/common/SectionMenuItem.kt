package ru.garsario.garsario.feature.events.common

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of an event-section's trailing "more" ⋮ menu.
 */
class SectionMenuItem(
    val label: String,
    val icon: ImageVector,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
