/*
 * Wraps a ChatViewModel as a one-argument function that forwards the chosen ChatMentionCandidate
 * to its selectMention.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The signature string names the candidate type by its full package path, which must match the
 * real class.
 */
private class BottomAreaSelectMention(viewModel: Any) : FunctionReferenceImpl(1, viewModel, ChatViewModel::class.java, "selectMention", "selectMention(Lru/garsario/garsario/feature/chats/ui/chat/ChatMentionCandidate;)V", 0), Function1<ChatMentionCandidate, Unit> {
    override fun invoke(candidate: ChatMentionCandidate) {
        (receiver as ChatViewModel).selectMention(candidate)
    }
}
