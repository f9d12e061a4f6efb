/*
 * Exposes DefaultChatScreenGateway.mentionOwner on a bound receiver as a
 * Function0<ChatMentionOwner>, using a Kotlin function reference object.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

private class HeaderRequestMentionOwner(receiverObject: Any?) : FunctionReferenceImpl(
    0,
    receiverObject,
    DefaultChatScreenGateway::class.java,
    "mentionOwner",
    "mentionOwner()Lru/garsario/garsario/feature/chats/ui/chat/ChatMentionOwner;",
    0,
),
    Function0<ChatMentionOwner> {
    override fun invoke(): ChatMentionOwner {
        // A receiver that is not a DefaultChatScreenGateway makes this cast throw.
        return (this.receiver as DefaultChatScreenGateway).mentionOwner()
    }
}
