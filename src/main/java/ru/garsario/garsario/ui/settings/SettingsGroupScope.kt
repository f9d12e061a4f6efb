/*
 * Each item call appends its divider inset and row content to items as a pair, so rows keep the
 * order in which they were added.
 */
package ru.garsario.garsario.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** Collects rows of one grouped Settings card. */
class SettingsGroupScope {
    internal val items = mutableListOf<Pair<Dp, @Composable () -> Unit>>()
    fun item(dividerInset: Dp = ROW_TEXT_START, content: @Composable () -> Unit) {
        items += dividerInset to content
    }
}
