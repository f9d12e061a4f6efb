/*
 * Adapts ChatViewModel to the gallery's host interface: the properties read the current view-model
 * state on each access, and each action forwards to one view-model call.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.media.view.gallery.ChatGalleryHost

/** Фасад галереи: действия над сообщением + список чатов для пересылки. */
internal class ChatGalleryHostAdapter(private val vm: ChatViewModel) :
    ChatGalleryHost {
    /**
     * Empty string when no current user is loaded.
     */
    override val myId get() = vm.state.value.me?.id.orEmpty()
    override val isAdmin get() = vm.state.value.isAdmin
    override fun reply(m: ChatMessage) = vm.startReply(m)
    override fun react(m: ChatMessage, emoji: String) = vm.react(m, emoji)
    override fun forwardTargets() = vm.forwardTargets()
    override fun forward(target: ChatSummary, m: ChatMessage) = vm.forwardOne(target, m)
    /**
     * Deletion uses the same DeletePlan path as the chat, built from a one-message list.
     */
    override fun delete(m: ChatMessage) = vm.confirmDelete(DeletePlan(listOf(m), 0))
    override fun showInChat(m: ChatMessage) = vm.showMessage(m.id)
}
