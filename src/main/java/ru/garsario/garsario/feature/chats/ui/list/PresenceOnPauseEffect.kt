/*
 * Builds a resume/pause effect block that reports presence as inactive when the host pauses or
 * leaves composition.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private fun PresenceOnPauseEffect(
    vm: ChatsListViewModel,
): LifecycleResumePauseEffectScope.() -> LifecyclePauseOrDisposeEffectResult =
    {
        onPauseOrDispose { vm.presenceActive(false) }
    }
