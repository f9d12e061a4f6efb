/*
 * Draws one status grid cell by looking up its item by index and rendering a StatusTile whose
 * click reports that index to onOpen.
 */
package ru.garsario.garsario.feature.statuses.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.garsario.garsario.feature.statuses.data.StatusItem

internal class StatusGridItemContent(
    private val items: List<StatusItem>,
    private val mediaEnabled: Boolean,
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, otherwise the lookup throws.
        val item = items[index]
        // Колбэк плитки запоминается по onOpen и индексу, чтобы не пересоздаваться на каждой перекомпозиции
        val onClick = remember(onOpen, index) { { onOpen(index) } }
        // mediaEnabled is passed through unchanged to every tile.
        StatusTile(item, mediaEnabled, onClick)
    }
}
