/*
 * Describes a network banner; every kind except Restored counts as an alarm.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.graphics.vector.ImageVector

data class NetBanner(val kind: NetBannerKind, val icon: ImageVector, val text: String) {
    val alarm: Boolean get() = kind != NetBannerKind.Restored
}
