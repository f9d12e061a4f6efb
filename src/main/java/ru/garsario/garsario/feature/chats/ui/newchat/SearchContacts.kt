/*
 * Fetches remote users for a query, storing them in remotePeople only while owner is still
 * current.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

internal suspend fun searchContacts093(self: NewChatViewModel, query: String, owner: NewChatViewModel.Owner): List<UserPick> {
    val people = self.users.searchUsers(query).mapNotNull(UserPick::fromJson)
    if (self.current(owner)) {
        self.remotePeople = people
    }
    return people
}
