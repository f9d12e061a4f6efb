/*
 * Holds a mask and its thumbnails so that Content() can show EffectThumbnail132 for the mask's id.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.runtime.Composable
import ru.garsario.garsario.core.calls.effects.CallMask129

internal class MaskThumbnailContent(
    private val mask: CallMask129,
    private val thumbnails: EffectsThumbnails132,
) {
    @Composable
    fun Content() {
        EffectThumbnail132(mask.id, thumbnails)
    }
}
