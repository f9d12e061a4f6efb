package ru.garsario.garsario.feature.chats.ui.newchat

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.ChatMineRow

// Ranks the people the owner talks to most, from the loaded chats, the
// recent chat activity and the current directory.
internal class NewChatFrequentPicks(
    private val owner: NewChatViewModel.Owner,
) : suspend (
    List<ChatSummary>,
    List<ChatMineRow>,
    List<UserPick>,
) -> List<UserPick> {
    /**
     * Parameters arrive in combine's flow order: loaded chats, activity rows, then the directory,
     * which is passed first to frequentPeople093.
     */
    override suspend fun invoke(
    previous: List<ChatSummary>,
    mine: List<ChatMineRow>,
    activity: List<UserPick>,
): List<UserPick> = frequentPeople093(activity, previous, mine, owner.id)
}
