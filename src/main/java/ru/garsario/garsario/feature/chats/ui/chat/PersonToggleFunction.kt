package ru.garsario.garsario.feature.chats.ui.chat

/** Тоггл выбранного человека в подборщике ([ChatViewModel.togglePerson]). */
internal class PersonToggleFunction(private val vm: ChatViewModel) : (PersonPick) -> Unit {
    /**
     * Forwards the tapped pick to the view model and keeps no state itself.
     */
    override fun invoke(p: PersonPick) = vm.togglePerson(p)
}
