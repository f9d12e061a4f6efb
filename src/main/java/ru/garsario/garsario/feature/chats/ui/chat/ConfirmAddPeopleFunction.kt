/*
 * Exposes the add-people confirmation as a no-argument function object bound to one view model.
 */
package ru.garsario.garsario.feature.chats.ui.chat

/** Подтверждение добавления выбранных ([ChatViewModel.confirmAddPeople]). */
internal class ConfirmAddPeopleFunction(private val vm: ChatViewModel) : () -> Unit {
    override fun invoke() = vm.confirmAddPeople()
}
