package ru.garsario.garsario.ui.search

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.contacts.data.MatchedContact

/** Снимок состояния экрана. */
data class GlobalSearch093Ui(
    val search: GlobalSearch093State = GlobalSearch093State(),
    val chats: List<ChatSummary> = emptyList(),
    val contacts: List<MatchedContact> = emptyList(),
    val recents: List<GlobalSearch093Recent> = emptyList(),
    val knownChats: List<ChatSummary> = emptyList(),
)
