/*
 * Renders one radio-style chip for each string in items and marks it selected when it equals
 * category. Clicking an unselected chip gives haptic feedback and changes one of two category
 * states.
 */
package ru.garsario.garsario.feature.calls.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.Role

internal class ItemContentLambda(
    private val items: List<String>,
    private val category: String,
    private val haptic: HapticFeedback,
    private val masks: MutableState<Boolean>,
    private val maskCategory: MutableState<String>,
    private val backgroundCategory: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        val value = items[index]

        EffectChip129(
            label = value,
            selected = category == value,
            role = Role.RadioButton,
            onClick = remember(category, value, haptic, masks, maskCategory, backgroundCategory) {
                {
                    if (category != value) {
                        callEffectsContent129Feedback(haptic)
                        // The masks flag picks which state changes. With masks true and value "x",
                        // maskCategory becomes "x" and backgroundCategory is left as it was.
                        if (masks.value) maskCategory.value = value else backgroundCategory.value = value
                    }
                }
            },
        )
    }
}
