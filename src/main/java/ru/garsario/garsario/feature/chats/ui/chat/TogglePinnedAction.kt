/*
 * Wraps a ChatViewModel as a no-argument function that calls its togglePinned when invoked.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is typed Any, so a wrong receiver fails with ClassCastException on invoke.
 */
private class TogglePinnedAction(viewModel: Any) : FunctionReferenceImpl(0, viewModel, ChatViewModel::class.java, "togglePinned", "togglePinned()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).togglePinned()
    }
}
