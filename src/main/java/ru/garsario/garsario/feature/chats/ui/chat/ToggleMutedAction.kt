/*
 * Wraps a ChatViewModel as a no-argument function that calls its toggleMuted when invoked.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and signature strings given to the base identify the target method for reflection and
 * equality.
 */
private class ToggleMutedAction(viewModel: Any) : FunctionReferenceImpl(0, viewModel, ChatViewModel::class.java, "toggleMuted", "toggleMuted()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).toggleMuted()
    }
}
