/*
 * Wraps a ChatViewModel as a one-argument function that passes the given emoji string to its
 * insertEmoji.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single String parameter in the signature.
 */
private class BottomAreaInsertEmoji(viewModel: Any) : FunctionReferenceImpl(1, viewModel, ChatViewModel::class.java, "insertEmoji", "insertEmoji(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(emoji: String) {
        (receiver as ChatViewModel).insertEmoji(emoji)
    }
}
