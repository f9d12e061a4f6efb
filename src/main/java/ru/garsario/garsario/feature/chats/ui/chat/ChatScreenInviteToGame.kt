/*
 * Wraps a ChatViewModel as a one-argument function that passes a String on to its inviteToGame.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches the single String parameter in the signature.
 */
private class ChatScreenInviteToGame(viewModel: Any) : FunctionReferenceImpl(1, viewModel, ChatViewModel::class.java, "inviteToGame", "inviteToGame(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ChatViewModel).inviteToGame(p0)
    }
}
