package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update

// Rebuilds the new chat screen for the current session: resets the state,
// then keeps the frequent people list up to date for the owner.
    internal class NewChatOpenHandler(
    private val model: NewChatViewModel,
) : suspend ((Pair<String, Long>) -> Unit) {
    /**
     * Returns early without an owner or user; otherwise stays in the final collect while the
     * combined flows emit.
     */
    override suspend fun invoke(target: Pair<String, Long>) {
    // Stop pending work and drop any unconsumed one-shot events.
        model.searchJob?.cancel()
        model.contactsJob?.cancel()
        model.openJob?.cancel()
        // tryReceive never suspends, so this loop stops as soon as the channel holds nothing.
        while (model._events.tryReceive().isSuccess) {}
    // Start from a clean state, keeping only the group settings.
        model.localPeople = emptyList()
        model.remotePeople = emptyList()
        model._state.update {
            NewChatUiState(groupMode = it.groupMode, officialGroup = it.officialGroup)
        }
        // The state is already reset here, so a missing owner or signed-out user leaves an empty
        // screen.
        val owner = model.owner() ?: return@invoke
        val me = model.auth.state.value.user ?: return@invoke
        model._state.update {
            it.copy(
                self = UserPick(
                    id = me.id,
                    firstName = me.firstName,
                    lastName = me.lastName,
                    middleName = me.middleName,
                    maidenName = me.maidenName,
                    login = me.login,
                    avatarUrl = me.avatarUrl,
                    contactPhone = me.phone,
                ),
            )
        }
        // The activity cutoff below is 30 × 86,400,000 = 2,592,000,000 ms ago, more than Int
        // holds, hence the Long literal.
        model.loadContacts()
        // Activity from the last 30 days counts towards the ranking.
        combine(
            model.chats.current,
            model.dao.observeNewChatActivity093(
                owner.id,
                System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1_000L,
            ),
            NewChatDirectoryFlow(model.state).distinctUntilChanged(),
            NewChatFrequentPicks(owner),
        ).collect(NewChatPickCollector(model, owner))
    }
}
