/*
 * Each Boolean collected from the flow produces one haptic pulse, with no filtering, so repeated
 * equal values each give feedback again.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Haptic-отклик: LongPress при true, TextHandleMove при false. */
internal class HapticCollector(
    private val haptic: HapticFeedback,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    /**
     * performHapticFeedback is not a suspending call, so the pulse fires straight away on the
     * collecting coroutine.
     */
    override suspend fun emit(value: Boolean) {
        haptic.performHapticFeedback(
            if (value) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove,
        )
    }
}
