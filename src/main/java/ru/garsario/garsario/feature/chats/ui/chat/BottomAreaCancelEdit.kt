/*
 * Wraps a ChatViewModel as a no-argument function that calls its cancelEdit when invoked.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is typed Any, so anything other than a ChatViewModel fails with ClassCastException
 * on invoke.
 */
private class BottomAreaCancelEdit(viewModel: Any) : FunctionReferenceImpl(0, viewModel, ChatViewModel::class.java, "cancelEdit", "cancelEdit()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).cancelEdit()
    }
}
