/*
 * Renders one cell of the album grid. `items` holds album entries, each a string key with its list
 * of media. `invoke` takes the entry at `index` and shows its first media as a square cover tile,
 * with the first media's `album` field as the caption. Tapping the cover runs an
 * `AlbumSelectAction` built from that entry and the caller-owned `albumId` state.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// ─────────────────────────── Альбом (сетка по папкам) ───────────────────────────

// Тело ячейки альбома: обложка (первое медиа альбома) и подпись с его названием.
internal class AlbumGridItemContent(
    private val items: List<Map.Entry<String, List<LibraryMedia>>>,
    private val albumId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val slot = items[index]
        Column(modifier = Modifier.testTag("attachment-album103:${slot.key}"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // `first()` throws on an empty media list, so every entry in `items` must hold at
            // least one media.
            val cover = slot.value.first()
            // Тап по обложке открывает альбом.
            val onOpenAlbum =
                remember(slot) {
                    // Remembered per entry, so the handler is rebuilt only when the entry at this
                    // index changes.
                    AlbumSelectAction(slot, albumId)
                }
            MediaTile(item = cover, selected = false, onClick = onOpenAlbum, modifier = Modifier.aspectRatio(1f))
            Text(text = slot.value.first().album, style = MaterialTheme.typography.labelLarge, modifier = Modifier.fillMaxWidth().padding(8.dp))
        }
    }
}
