/*
 * Draws each background grid cell: the index picks a background, and EffectTile129 gets its title,
 * whether it is selected, a test tag built from its id and a pinned marker.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.garsario.garsario.core.calls.effects.CallBackground129
import ru.garsario.garsario.core.calls.effects.CallEffectSelection129

internal class GridItemContentLambda(
    private val items: List<CallBackground129>,
    private val selection: CallEffectSelection129,
    private val haptic: HapticFeedback,
    private val onBackground: (String) -> Unit,
    private val pinnedBackgroundId: String?,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so the grid's item count must equal items.size.
        val background = items[index]

        EffectTile129(
            title = background.title,
            selected = selection.backgroundId == background.id,
            testTag = "call-effect-background-${background.id}",
            // Marks the pinned background, never the "none" entry.
            customIcon = background.id != "none" && background.id == pinnedBackgroundId,
            onClick = remember(selection, background, haptic, onBackground) {
                {
                    // Clicking the selected background again does nothing. With selection "a",
                    // tapping "b" gives feedback and then calls onBackground("b"). The handler is
                    // remembered for each set of selection, background, haptic and onBackground.
                    if (selection.backgroundId != background.id) {
                        callEffectsContent129Feedback(haptic)
                        onBackground(background.id)
                    }
                }
            },
            icon = { BackgroundThumbnail129(background) },
        )
    }
}
