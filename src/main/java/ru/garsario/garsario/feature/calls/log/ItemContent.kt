/*
 * Draws one list row by its index: it casts the item, puts an inset divider above the row unless
 * the row is first, then shows CallRow098, with tap and long-press both passed the row's entry.
 */
package ru.garsario.garsario.feature.calls.log

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ItemContent(
    private val items: List<*>,
    private val onTap: (CallLogEntry) -> Unit,
    private val onLongPress: (CallLogEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Any item that is not a CallLogRow098 throws ClassCastException here.
        val row = items[i] as CallLogRow098

        // Dividers go above rows, so index 0 gets none and n rows get n − 1 dividers.
        val showDivider = i > 0
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 76.dp, end = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f),
            )
        }

        CallRow098(
            row = row,
            onTap = { onTap(row.entry) },
            onLongPress = { onLongPress(row.entry) },
        )
    }
}
