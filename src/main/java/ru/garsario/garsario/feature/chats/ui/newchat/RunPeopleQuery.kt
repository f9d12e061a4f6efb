/*
 * Pauses, then looks people up from local contacts and the remote search, and publishes the result
 * only while it is still wanted.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.api.ApiErrors

internal suspend fun NewChatViewModel.runPeopleQuery(
    localContacts: List<UserPick>,
    q: String,
    owner: NewChatViewModel.Owner,
    queryVersion: String,
) {
    // Waits 350 ms before any remote search, so a newer query has time to supersede this one.
    delay(350)
    val lookup = lookupPeople093(localContacts, q) { search ->
        users.searchUsers(search)
            .mapNotNull(UserPick::fromJson)
            // Attach the caller's saved local name to each remote result.
            .map { pick -> pick.copy(localName = contactNames.name(pick.id)) }
    }
    // Stale results are dropped unless owner is current and the query still equals queryVersion;
    // the owner's own id is filtered out.
    if (current(owner) && state.value.query == queryVersion) {
        _state.update {
            it.copy(
                partnerResults = lookup.people.filterNot { person ->
                    person.id == owner.id
                },
                isSearching = false,
                error = lookup.error?.let(ApiErrors::message),
            )
        }
    }
}
