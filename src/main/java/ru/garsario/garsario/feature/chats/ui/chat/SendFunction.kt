/*
 * Exposes sending as a no-argument function bound to one view model.
 */
package ru.garsario.garsario.feature.chats.ui.chat

/** Отправка сообщения ([ChatViewModel.send]). */
internal class SendFunction(private val vm: ChatViewModel) : () -> Unit {
    override fun invoke() = vm.send()
}
