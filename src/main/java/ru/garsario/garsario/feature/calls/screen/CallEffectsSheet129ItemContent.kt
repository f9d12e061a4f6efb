/*
 * Builds the per-index cell content for a lazy grid of masks. Each cell reads its mask by index
 * and counts as selected when the selection's mask id equals the mask's id. It then renders an
 * effect tile whose click handler is remembered across recompositions. The tile shows the mask's
 * thumbnail cropped to a circle when a bitmap exists, otherwise a placeholder glyph labelled with
 * the mask title for accessibility.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import ru.garsario.garsario.core.calls.effects.CallEffectSelection129
import ru.garsario.garsario.core.calls.effects.CallMask129

/**
 * Содержимое ячейки сетки масок для `items()`: плитка маски по индексу.
 */
internal fun callEffectsSheet129ItemContent(
    items: List<CallMask129>,
    selection: CallEffectSelection129,
    haptic: HapticFeedback,
    onMask: (CallMask129) -> Unit,
    thumbnails: EffectsThumbnails132,
): @Composable LazyGridItemScope.(index: Int) -> Unit = { index ->
    val mask = items[index]
    val contentDescription = mask.title
    val selected = selection.maskId == mask.id
    val testTag = "call-effect-mask-${mask.id}"
    val onClick = remember(selection, mask, haptic, onMask) {
        // The click object is rebuilt only when the selection, mask, haptic or callback changes,
        // so an unchanged tile keeps the same handler instance.
        CallEffectTileClick(
            selection,
            mask,
            onMask,
            haptic,
        )
    }
    EffectTile129(
        contentDescription,
        selected,
        testTag,
        onClick,
    ) {
        // A null bitmap from the thumbnail source selects the text placeholder instead of the
        // image.
        val bitmap = thumbnails.image(mask.id)
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = mask.title,
                modifier = Modifier.clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // clearAndSetSemantics replaces the glyph's own text in accessibility output, so
            // screen readers announce the mask title rather than the symbol.
            Text(
                text = "∅",
                modifier = Modifier.clearAndSetSemantics { this.contentDescription = mask.title },
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
