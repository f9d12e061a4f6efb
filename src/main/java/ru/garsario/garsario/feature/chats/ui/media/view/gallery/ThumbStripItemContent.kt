/*
 * Renders one cell of a lazy thumbnail strip, called once per index from the strip's item lambda.
 * The cell finds its item in items by index, widens and outlines itself when that index equals
 * currentIndex, and passes taps to onPick with the same index. Video items show an extracted frame
 * under a play icon. Other items show the bubble image model, cropped to fill the cell.
 */
package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import ru.garsario.garsario.feature.chats.ui.media.common.rememberBubbleImageModel
import ru.garsario.garsario.feature.chats.ui.media.view.rememberVideoFrame
import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/** One thumbnail of the gallery's thumb strip; the current item is wider and outlined. */
internal class ThumbStripItemContent(
    private val items: List<GalleryItem>,
    private val currentIndex: Int,
    private val scheme: ColorScheme,
    private val onPick: (Int) -> Unit,
    private val allItems: List<GalleryItem>,
) {
    /**
     * The invoke operator lets callers use an instance like a composable function.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // currentIndex is compared with a position in items, so both must refer to the same list;
        // with currentIndex 2, only the third cell is drawn wider and outlined.
        val isCurrent = index == currentIndex
        // The click lambda is remembered by onPick and index, so recomposition keeps the same
        // instance until either value changes.
        Box(
            modifier =
                Modifier
                    .width(if (isCurrent) THUMB_CURRENT_W else THUMB_W)
                    .height(THUMB_H)
                    .clip(RoundedCornerShape(6.dp))
                    .then(
                        if (isCurrent) Modifier.border(BorderStroke(3.dp, scheme.primary), RoundedCornerShape(6.dp))
                        else Modifier,
                    )
                    .background(scheme.onSurface.copy(alpha = 0.10f))
                    .clickable(onClick = remember(onPick, index) { { onPick(index) } }, role = Role.Button)
                    .semantics(mergeDescendants = false) {
                        // The images and the icon pass null descriptions, so this label is the
                        // only description the cell exposes.
                        contentDescription = accessibilityLabel(item, index, allItems, isCurrent)
                    },
            contentAlignment = Alignment.Center,
        ) {
            if (item.isVideo) {
                // When the frame model is null, only the play icon over the tinted background is
                // shown.
                rememberVideoFrame(item.attachment).model?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The icon is declared after the frame, so it draws on top, centred by the Box
                // alignment.
                Icon(XionIcons.playCircleFill, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
            } else {
                // Non-video items use the same image model as the chat bubble.
                AsyncImage(
                    model = rememberBubbleImageModel(item.attachment),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
