/*
 * Wraps a ChatViewModel as a no-argument function that calls its exitSelection when invoked.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A receiver that is not a ChatViewModel fails only when invoked, through the cast.
 */
private class ExitSelectionAction(viewModel: Any) : FunctionReferenceImpl(0, viewModel, ChatViewModel::class.java, "exitSelection", "exitSelection()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).exitSelection()
    }
}
