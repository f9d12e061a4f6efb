/*
 * Handles a click on a mask. If the mask differs from the current selection, it gives haptic
 * feedback and then passes the mask id to onMask. Choosing the current mask again does nothing.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.garsario.garsario.core.calls.effects.CallEffectSelection129
import ru.garsario.garsario.core.calls.effects.CallMask129

internal class SelectMaskAction(
    private val selection: CallEffectSelection129,
    private val mask: CallMask129,
    private val onMask: (String) -> Unit,
    private val haptic: HapticFeedback,
) : () -> Unit {
    override fun invoke() {
        if (selection.maskId != mask.id) {
            callEffectsContent129Feedback(haptic)
            onMask(mask.id)
        }
    }
}
