/*
 * Renders one square grid tile for a library item and toggles that item in the shared selection
 * when tapped.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
private fun MediaLibraryGridItem(
    items: List<LibraryMedia>,
    selected: MutableState<List<LibraryMedia>>,
    scope: LazyGridItemScope,
    index: Int,
) {
    with(scope) {
        val media = items[index]
        // An item counts as selected when any selected entry has the same uri, whatever its other
        // fields.
        val sel = selectedMediaOf(selected).any { it.uri == media.uri }
        // Remember keyed on media keeps the same toggle lambda across recompositions until the
        // item at this index changes.
        MediaTile(media, sel, remember(media) { ToggleMediaSelection(media, selected) }, Modifier.aspectRatio(1f))
    }
}
