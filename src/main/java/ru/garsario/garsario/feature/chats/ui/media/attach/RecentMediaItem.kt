/*
 * Renders one fixed 84dp tile for recent media, where a tap passes the item to onPick instead of
 * toggling selection.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RecentMediaItem(
    items: List<LibraryMedia>,
    onPick: (LibraryMedia) -> Unit,
    scope: LazyItemScope,
    index: Int,
) {
    with(scope) {
        val media = items[index]
        MediaTile(
            media = media,
            selected = false,
            onClick = remember(onPick, media) { RecentMediaPick(onPick, media) },
            modifier = Modifier.size(84.dp),
        )
    }
}
