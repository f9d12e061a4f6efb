/*
 * Draws one cell of an album grid. Each entry pairs an album key with that album's media, and the
 * cell shows the first item's tile above a one-line caption. Clicks on the whole column and on the
 * tile both go to the shared albumId state through separate callback objects built from the same
 * key.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class GridItemContent(
    private val items: List<Map.Entry<String, List<LibraryMedia>>>,
    private val albumId: MutableState<String>
) {
    @Composable
    fun Content(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val key = item.key
        val value = item.value
        // Both callbacks are remembered with albumId and key as keys, so they are rebuilt only
        // when one of those changes. value.first() throws on an empty list, so every entry needs
        // at least one item. The caption is the first item's album plus the count, for example
        // "Camera · 12" for twelve items.
        Column(modifier = Modifier.clickable(onClick = remember<() -> Unit>(albumId, key) { AlbumClick(key, albumId) }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { MediaTile(value.first(), false, remember<() -> Unit>(albumId, key) { AlbumTileClick(key, albumId) }, Modifier.fillMaxWidth().aspectRatio(1f)); Text(value.first().album + " · " + value.size, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(8.dp)) }
    }
}
