/*
 * Exposes the view model's close-picker call as a no-argument function object.
 */
package ru.garsario.garsario.feature.chats.ui.chat

/** Закрытие подборщика ([ChatViewModel.closeAddPeople]). */
internal class CloseAddPeopleFunction(private val vm: ChatViewModel) : () -> Unit {
    override fun invoke() = vm.closeAddPeople()
}
