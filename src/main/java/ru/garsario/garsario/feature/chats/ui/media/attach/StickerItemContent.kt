/*
 * Draws one cell of a lazy grid of built-in stickers: a square image above its title, and a tap on
 * the cell reports that sticker to onSticker. The cell finds its sticker in items by index, and
 * busy turns off tapping for every cell drawn by the same instance.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Ячейка сетки встроенных стикеров. */
private class StickerItemContent(
    private val items: List<BuiltinSticker116>,
    private val busy: Boolean,
    private val onSticker: (BuiltinSticker116) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val sticker = items[index]
        // Clicks are off while busy, the padding sits inside the clickable area, and the test tag
        // holds the sticker name so tests can find each cell.
        Column(
            modifier = Modifier
                .clickable(
                    enabled = !busy,
                    role = Role.Button,
                    onClickLabel = "Выбрать стикер",
                    onClick = { onSticker(sticker) },
                )
                .padding(6.dp)
                .testTag("sticker116:${sticker.name}"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image has no content description; it fills the cell width, and aspect ratio 1
            // keeps it square.
            Image(
                painter = painterResource(sticker.drawable),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
            )
            // The centred title is the cell's readable label.
            Text(
                text = sticker.title,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
