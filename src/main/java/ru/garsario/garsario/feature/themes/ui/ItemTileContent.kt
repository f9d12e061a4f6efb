/*
 * Draws one grid tile per theme group: Content takes the group at index, reads the theme list from
 * the loaded state, and marks the tile selected when its key equals the key of the value
 * themesScreenLambda1 derives from pairDelegate.
 */
package ru.garsario.garsario.feature.themes.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.garsario.garsario.feature.themes.data.ThemeGroup

private class ItemTileContent(
    private val items: List<ThemeGroup>,
    private val state: ThemesViewModel.ListState,
    private val vm: ThemesViewModel,
    private val pairDelegate: State<Any?>,
) {
    @Composable
    fun Content(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val group = items[index]
        // The cast throws ClassCastException unless state is Loaded, so this content may only be
        // composed for a loaded list.
        val themes = (state as ThemesViewModel.ListState.Loaded).themes
        val selected = group.key == themesScreenLambda1(pairDelegate).key
        // Keyed on vm and group, so the action is rebuilt only when either changes.
        val chooseThis = remember(vm, group) { ThemeChooseAction(vm, group) }
        PairTile(group, themes, selected, chooseThis)
    }
}
