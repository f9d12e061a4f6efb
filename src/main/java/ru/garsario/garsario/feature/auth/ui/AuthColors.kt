/*
 * Bundles three Compose colors into one immutable value compared by content.
 */
package ru.garsario.garsario.feature.auth.ui

import androidx.compose.ui.graphics.Color

data class AuthColors(
    val accent: Color,
    val error: Color,
    val muted: Color,
)
