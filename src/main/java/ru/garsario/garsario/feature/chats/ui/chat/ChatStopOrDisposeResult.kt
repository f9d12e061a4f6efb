/*
 * Lets the screen's lifecycle effect call ChatViewModel.onStop when the screen stops or leaves
 * composition.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

internal class ChatStopOrDisposeResult(
    private val vm: ChatViewModel,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        vm.onStop()
    }
}
