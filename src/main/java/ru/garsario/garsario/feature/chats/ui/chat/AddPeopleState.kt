package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.runtime.Immutable

/** Состояние формы добавления участников. */
@Immutable
data class AddPeopleState(
    val query: String = "",
    val searching: Boolean = false,
    val results: List<PersonPick> = emptyList(),
    /** Выбранные для добавления. */
    val picked: Map<String, PersonPick> = emptyMap(),
    val saving: Boolean = false,
    val error: String? = null,
)
